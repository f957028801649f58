/*
 * Shows an image, rounded, in an ImageView, looking first in the in-memory cache and then in a
 * disk file. The file name is the path's MD5 digest followed by "1". If neither holds the image,
 * it is loaded asynchronously into that file. The unrounded bitmap is what gets cached, so
 * rounding is redone on every display.
 */
package com.elbefen.medicalcenter.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.elbefen.medicalcenter.ApplicationApp;
import com.elbefen.mynciclib.helper.BitmapDispose;
import com.elbefen.mynciclib.helper.DataDispose;
import com.elbefen.mynciclib.lib.BitmapAsyncImageLoader;

import java.io.File;

public class ImageDispose {


	public static void setImageView(String path,ImageView image) {
		if(ApplicationApp.memoryCache.get(path) != null) {

			try{
				image.setImageBitmap(BitmapDispose.toRoundBitmap(ApplicationApp.memoryCache.get(path)));
			}catch (Exception e){

			}
		}else {
			String savePath = ApplicationApp.savePath+"/img/imgcache/"+DataDispose.getMD5(path)+1;
			File facefile = new File(savePath);

			if (facefile.exists()) {
				try {
					Bitmap bitmap = BitmapFactory.decodeFile(facefile.getPath());
					image.setImageBitmap(BitmapDispose.toRoundBitmap(bitmap));
					ApplicationApp.memoryCache.put(path, bitmap);
				} catch (Exception e) {
					e.printStackTrace();
				} catch (OutOfMemoryError e) {

				}
			} else {
				BitmapAsyncImageLoader asyncImageLoader = new BitmapAsyncImageLoader();
				// The view's tag is passed as the loader's tag, so the view must carry a non-null
				// tag or toString throws here.
				asyncImageLoader.loadBitmap(path,savePath, new BitmapAsyncImageLoader.BitmapImageCallback() {
					@Override
					public void imageLoaded(Bitmap imageBitmap, String imageUrl,String TAG) {
						if (image != null && imageBitmap != null) {
							try{
								image.setImageBitmap(BitmapDispose.toRoundBitmap(imageBitmap));
								ApplicationApp.memoryCache.put(imageUrl, imageBitmap);
							}catch (Exception e){

							}
						}
					}
				},image.getTag().toString());
			}
		}
	}


}
