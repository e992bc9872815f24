/*
 * Stores single objects with Java serialization in private files in the app's internal storage,
 * keyed by file name, with the last app instance as the Context. save overwrites the file, read
 * returns the stored object or null, and deleteFile removes it. Every method prints and swallows
 * exceptions instead of throwing.
 */
package com.zalrolix.wrenda.tools;

import android.content.Context;

import com.zalrolix.wrenda.PurpleRainApp;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ObjectFileStore {

	/**
	 * MODE_PRIVATE replaces any existing file of that name. Write failures are only printed, so
	 * the caller gets no signal.
	 */
	public static void saveSerializableObjectToFile(Serializable object, final String filename){
		ObjectOutputStream objectOut = null;
		try {
			FileOutputStream fileOut = PurpleRainApp.getLastInstance().openFileOutput(filename, Context.MODE_PRIVATE);
			objectOut = new ObjectOutputStream(fileOut);
			objectOut.writeObject(object);
			fileOut.getFD().sync();//this command will force system to flush the buffer into file, and may slow down app's speed!
		} catch (IOException e){
			e.printStackTrace();
		}  catch (Exception e){
			e.printStackTrace();
		} finally {
			if(objectOut != null){
				try {
					objectOut.close();
				} catch (IOException e){
				}
			}
		}
	}

	/**
	 * Returns null if the file is missing or unreadable, or if its class cannot be resolved.
	 * Callers must cast the result and check for null.
	 */
	public static Serializable readSerializableObjectFromFile(final String filename){
		Serializable object = null;
		ObjectInputStream objectIn = null;

		try{
			FileInputStream fileIn = PurpleRainApp.getLastInstance().openFileInput(filename);
			objectIn = new ObjectInputStream(fileIn);
			object = (Serializable) objectIn.readObject();
		} catch (FileNotFoundException e){
			e.printStackTrace();
		} catch (IOException e){
			e.printStackTrace();
		} catch (ClassNotFoundException e){
			e.printStackTrace();
		} catch (Exception e){
			e.printStackTrace();
		} finally {
			if(objectIn != null){
				try {
					objectIn.close();
				} catch (IOException e){
				}
			}
		}
		return object;
	}

	/**
	 * The boolean from Context.deleteFile is discarded, so a missing file passes silently.
	 */
	public static void deleteFile(final String filename){
		try {
			PurpleRainApp.getLastInstance().deleteFile(filename);
		} catch (Exception e){
			e.printStackTrace();
		}
	}
}
