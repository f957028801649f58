/*
 * Lets the user pick a file from external storage on a screen built in code: a path bar above a
 * list. showFolder rebuilds two parallel lists, the File objects and the shown names, for each
 * folder; a click opens a folder or returns the chosen file's absolute path as "data" with
 * RESULT_OK. The storage root limits upward moves: the ".." row and the back key go up a level
 * until the root is reached, and back at the root finishes with RESULT_CANCELED. With ischoosePic
 * set, only image files are listed, while folders always appear.
 */
package com.elbefen.mynciclib.fileexplorer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elbefen.mynciclib.helper.DataDispose;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * 文件选择：浏览外部存储中的文件夹和文件，点选文件后把它的绝对路径作为结果的"data"返回。
 * 传入ischoosePic=true时只列出图片文件。
 */
public class FileExplorerTabActivity extends Activity {
	private static final String[] PIC_EXTENSIONS = { "jpg", "jpeg", "png",
			"bmp", "gif" };

	private File root;
	private File current;
	private boolean choosePic;
	private TextView pathText;
	private ListView listView;
	/**
	 * Kept index for index with the names given to the adapter, so a list position selects the
	 * matching File.
	 */
	private List<File> files = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read once, before the first folder is listed, because showFolder filters on it.
		choosePic = getIntent().getBooleanExtra("ischoosePic", false);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);
		pathText = new TextView(this);
		int padding = DataDispose.dip2px(this, 10);
		pathText.setPadding(padding, padding, padding, padding);
		pathText.setTextColor(Color.WHITE);
		pathText.setBackgroundColor(0xff1e88e5);
		layout.addView(pathText);
		listView = new ListView(this);
		layout.addView(listView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		setContentView(layout);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The ".." row is stored as the parent folder, so clicking it goes through the
				// directory branch like any other folder.
				File file = files.get(position);
				if (file.isDirectory()) {
					showFolder(file);
				} else {
					Intent data = new Intent();
					data.putExtra("data", file.getAbsolutePath());
					setResult(RESULT_OK, data);
					finish();
				}
			}
		});

		// Holds the starting folder, which is also where ".." stops being offered and back starts
		// to cancel.
		root = Environment.getExternalStorageDirectory();
		showFolder(root);
	}

	private void showFolder(File folder) {
		current = folder;
		pathText.setText(folder.getAbsolutePath());
		files.clear();
		List<String> names = new ArrayList<String>();
		// The root gets no ".." row, so the user cannot go above external storage through the
		// list.
		if (!folder.equals(root)) {
			files.add(folder.getParentFile());
			names.add("..");
		}
		File[] children = folder.listFiles();
		// listFiles returns null for an unreadable folder or one that is not a directory; the
		// empty array then shows only the ".." row.
		if (children == null)
			children = new File[0];
		// Folders come first, then names are ordered ignoring case, so "b/", "A.txt", "c.png"
		// becomes "b/", "A.txt", "c.png" and "a.txt" sorts beside "A.txt".
		Arrays.sort(children, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				if (a.isDirectory() != b.isDirectory())
					return a.isDirectory() ? -1 : 1;
				return a.getName().compareToIgnoreCase(b.getName());
			}
		});
		for (File child : children) {
			// Hidden entries, whose names start with a dot, are skipped whether they are files or
			// folders.
			if (child.getName().startsWith("."))
				continue;
			if (child.isDirectory()) {
				files.add(child);
				names.add(child.getName() + "/");
			} else if (!choosePic || isPicture(child)) {
				files.add(child);
				names.add(child.getName());
			}
		}
		listView.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, names) {
			@Override
			public View getView(int position, View convertView,
					android.view.ViewGroup parent) {
				TextView view = (TextView) super.getView(position, convertView,
						parent);
				// Each row's text is set to black so it shows on the white background set for the
				// layout.
				view.setTextColor(Color.BLACK);
				return view;
			}
		});
	}

	private boolean isPicture(File file) {
		// The name is lower-cased first, so "IMG.JPG" matches, while "photo.jpg.txt" does not
		// because only the final extension is checked.
		String name = file.getName().toLowerCase();
		for (String ext : PIC_EXTENSIONS) {
			if (name.endsWith("." + ext))
				return true;
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		// current is null only before the first showFolder; after that, back walks up one folder
		// at a time until it reaches the root.
		if (current != null && !current.equals(root)) {
			showFolder(current.getParentFile());
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}
}
