/*
 * Turns a JSON object of keyed entries into a list of MamsContent ordered by each entry's integer
 * sort field.
 */
package com.elbefen.medicalcenter.helper;

import com.elbefen.medicalcenter.content.MamsContent;
import com.elbefen.medicalcenter.content.MamsSortContent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONDispose {
	/**
	 * Keys whose value is not an object, or lacks an int sort field, are skipped. The nested loops
	 * are an exchange sort, ascending by sort, that swaps positions i and j through remove and
	 * add. For example, sorts 3,1,2 become 1,3,2 at i=0 and 1,2,3 at i=1.
	 */
	public static List <MamsContent> jsonSortId(JSONObject con) {
		List <MamsSortContent> temp = new ArrayList<MamsSortContent>();
		for (Iterator iter = con.keys(); iter.hasNext();) {
			String key = iter.next().toString();
			JSONObject tempObject;
			try {
				tempObject = con.getJSONObject(key);
				MamsSortContent tempSort = new MamsSortContent(tempObject.getInt("sort"),new MamsContent(key, tempObject, "data"));
				temp.add(tempSort);
			} catch (JSONException e) {
			}
		}
		for(int i=0;i<temp.size();i++){
			for(int j=i+1;j<temp.size();j++){
				if(temp.get(i).getSort()>temp.get(j).getSort()){ 
					MamsSortContent tContent1 = temp.get(i);
					MamsSortContent tContent2 = temp.get(j);
					temp.remove(i);
					temp.add(i, tContent2);
					temp.remove(j);
					temp.add(j, tContent1);
				}
			}
		}

		List <MamsContent> returnData = new ArrayList<MamsContent>();        
		for(int i=0;i<temp.size();i++){
			returnData.add(temp.get(i).getDatacon());
		}   
		return returnData;
	}
	
}
