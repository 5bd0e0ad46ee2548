/*
 * Persists the song list as one Java-serialized object in an app-private file named by the
 * db_filename string resource. Each save overwrites the whole file, and each load reads it back
 * whole. Failures are printed and reported through the return value instead of being thrown.
 */
package com.garbetix.hkliya.downloader.core.dao.impl;

import android.content.Context;

import com.garbetix.hkliya.downloader.R;
import com.garbetix.hkliya.downloader.core.Config;
import com.garbetix.hkliya.downloader.core.dao.SongDao;
import com.garbetix.hkliya.downloader.entity.Song;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.List;

public class SongDaoFileImpl implements SongDao{
	/**
	 * Read once when the object is built, so Config must already hold a context when the factory
	 * instantiates this class.
	 */
	private Context context = Config.getInstance().getContext();
	
	@SuppressWarnings("unchecked")
	public List<Song> loadSongList(){
		// Returned when the file is missing or unreadable; Collections.emptyList is immutable, so
		// a caller that adds to the result must copy it first.
		List<Song> songList = Collections.emptyList();
		FileInputStream fis=null;
		try{
				fis = context.openFileInput(context.getString(R.string.db_filename));
				ObjectInputStream ois = new ObjectInputStream(fis);
				// The cast is unchecked, so elements are only found not to be Song when a caller
				// uses them.
				songList = (List<Song>) ois.readObject();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(fis!=null){
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return songList;
	}
	
	public boolean saveList(List<Song> songList) {
		ObjectOutputStream oos=null;
		try{
			FileOutputStream fos;
			// MODE_PRIVATE truncates any existing file, so a write that fails partway leaves the
			// earlier list lost.
			fos = context.openFileOutput(context.getString(R.string.db_filename), Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(fos);
			// The list and every Song in it must be Serializable, or writeObject throws and false
			// is returned.
			oos.writeObject(songList);
			return true;
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(oos!=null){
				try {
					// Closing the object stream also closes the file stream beneath it.
					oos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}
}
