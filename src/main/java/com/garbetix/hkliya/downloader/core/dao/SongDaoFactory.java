/*
 * Builds the shared SongDao by reflection from the class name held in the SongDaoClass string
 * resource. If that fails, it returns a fallback whose load gives an empty list and whose save
 * reports false.
 */
package com.garbetix.hkliya.downloader.core.dao;

import android.content.Context;

import com.garbetix.hkliya.downloader.R;
import com.garbetix.hkliya.downloader.core.Config;
import com.garbetix.hkliya.downloader.entity.Song;

import java.util.ArrayList;
import java.util.List;

/**
 * 单例模式的SongDao工厂
 *
 */
public class SongDaoFactory {
	private static SongDao songDao;
	
	public static SongDao createSongDao(){
		if(songDao!=null){
			return songDao;
		}
		// 配置的实现类加载失败时使用的空实现，不缓存
		SongDao dao = new SongDao() {
			@Override
			public List<Song> loadSongList() {
				return new ArrayList<Song>();
			}
			
			@Override
			public boolean saveList(List<Song> songList) {
				return false;
			}
		};
		
		try {
			Context context = Config.getInstance().getContext();
			// Config must already hold a context, and the named class needs an accessible
			// no-argument constructor for newInstance to succeed.
			Class<?> songDaoKlass = Class.forName(context.getString(R.string.SongDaoClass));
			dao = (SongDao)songDaoKlass.newInstance();
			// Only a successfully built instance is cached, so every later call after a failure
			// retries the reflection.
			songDao = dao;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dao;
	}
}
