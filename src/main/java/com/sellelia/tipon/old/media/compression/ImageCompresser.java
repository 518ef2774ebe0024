/*
 * Turns an image, given as a file path or as camera bytes, into a JPEG at quality 100 in a new
 * timestamp-named file under ManageFolder.rootPath, then writes an EXIF orientation tag and
 * reports the outcome. Each startCompression first fixes the output path in createTempFile and
 * then runs compress, which decodes, writes, tags and finally calls imageCompressed. The outcome
 * goes to the listener when one was passed to the constructor, and otherwise goes out as a
 * broadcast carrying the path, name and error flag. All steps share the instance fields, so each
 * call overwrites the previous call's state.
 */
package com.sellelia.tipon.old.media.compression;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;

import com.sellelia.tipon.old.application.GlobalApplication;
import com.sellelia.tipon.old.media.file.FilePicker;
import com.sellelia.tipon.old.utils.ManageFolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageCompresser {
	
	/**
	 * Extra keys and action of the broadcast that imageCompressed sends when there is no listener.
	 */
	public static final String IMAGE_COMPRESSION_OUTPUT_PATH = "outputPath";
	public static final String IMAGE_COMPRESSION_FILE_NAME = "nameMedia";
	public static final String IMAGE_COMPRESSION_ERROR = "error";
	public static final String COMPRESSION_BROADCAST_ACTION = "com.sellelia.tipon.imagecompression.BROADCAST";
	private String nameMedia = "";
	private String filepath;
	private String outputPath;
	private byte[] imageByteArray;
	/**
	 * Rotation in degrees from the byte-array call; only 90, 180 and 270 give an EXIF rotation,
	 * and any other value is written as normal. The file-path call leaves it unchanged.
	 */
	private int imageOrientation;
	private  OutputStream fOut = null;
	private File tmpFile;
	private  Bitmap bmp;
	
	private ImageCompresserListener mCallback;
	
	public interface ImageCompresserListener {

		/**
		 * The first argument receives the error flag, which is true when any step failed.
		 */
		void onImageCompressed(boolean finish, String outputPath, String nameFile);
	}
	
	public ImageCompresser(ImageCompresserListener callback, String path) {
		this.filepath = path;
		mCallback = callback;
	}
	
	public ImageCompresser(String path) {
		this.filepath = path;	
	}
	
	public void startCompression(String imgPath) {
		// Prepare temp file
		createTempFile();
		
		// Launch compression
		compress(imgPath, false);
	}
		
	/**
	 * The bitmap is flipped horizontally only when usedCameraId is 1.
	 */
	public void startCompression(byte[] byteArray, int usedOrientation, int usedCameraId) {
		this.imageOrientation = usedOrientation;
				
		createTempFile();
		
		// compress reads the bytes from this field, so it has to be set before the call.
		this.imageByteArray = byteArray;
		
		// Launch compression
		compress("imageByteArray", (usedCameraId == 1) ? true : false);
	}
	
	private void createTempFile() {	
		nameMedia = System.currentTimeMillis() + "";
		// outputPath stays relative to ManageFolder.rootPath, and listeners and broadcasts receive
		// it in that form.
		outputPath = filepath + "/" + ManageFolder.generator(3, nameMedia);
		tmpFile = new File(ManageFolder.rootPath + outputPath);
	}
	
	private void compress(String filepath, boolean flipImageHorizontally) {
		boolean error = false;
		// Obtain temp file
		
		try {
			if (!tmpFile.exists())
				tmpFile.createNewFile();
			fOut = new FileOutputStream(tmpFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			error = true;
		} catch (IOException e1) {
			e1.printStackTrace();
			error = true;
		}

		// The literal "imageByteArray" passed as the path, matched ignoring case, selects the
		// byte-array decode.
		if (filepath.equalsIgnoreCase("imageByteArray")) {
			bmp = FilePicker.decodeBitmapOrientation(imageByteArray, imageOrientation, flipImageHorizontally);
		} else {	
			bmp = FilePicker.decodeSampledBitmapFromFile(filepath);
		}		
		
		if (fOut != null) {
		    try {
		        bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
		        // Closing before ExifInterface opens the file puts the JPEG bytes on disk before
		        // the tag is written.
		        fOut.close();
		        try {
		            ExifInterface exif = new ExifInterface(ManageFolder.rootPath + outputPath);
		            exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		            // The tag written depends only on imageOrientation, not on what the file held.
		            int orientation = ExifInterface.ORIENTATION_NORMAL;
		            switch (imageOrientation) {
		                case 270:
		                    orientation = ExifInterface.ORIENTATION_ROTATE_270;
		                    break;
		                case 180:
		                    orientation = ExifInterface.ORIENTATION_ROTATE_180;
		                    break;
		                case 90:
		                    orientation = ExifInterface.ORIENTATION_ROTATE_90;
		                    break;
		            }
		            exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + orientation);
		            exif.saveAttributes();
		        } catch (IOException e) {
		            e.printStackTrace();
		            error = true;
		        }
		    } catch (Exception e) {
		        error = true;
		    } finally {
		        // The stream may already be closed, and a repeated close of a FileOutputStream
		        // does nothing.
		        try {
		            fOut.close();
		        } catch (IOException e) {
		            e.printStackTrace();
		        }
		    }
		} else {
		    error = true;
		}

		// The callback or the broadcast tells whether any step set error.
		imageCompressed(error);
	}
		
	private void imageCompressed(boolean error) {
		if (mCallback != null) {
			mCallback.onImageCompressed(error, outputPath, nameMedia);
		} else {
			Intent localIntent = new Intent(COMPRESSION_BROADCAST_ACTION)
				.putExtra(IMAGE_COMPRESSION_OUTPUT_PATH, outputPath)
				.putExtra(IMAGE_COMPRESSION_FILE_NAME, nameMedia)
				.putExtra(IMAGE_COMPRESSION_ERROR, error);
			GlobalApplication.getInstance().sendBroadcast(localIntent);
		}
	}
}
