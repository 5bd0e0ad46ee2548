/*
 * Lets the user browse directories in a list, starting from a caller-supplied default path, and
 * returns the path they settle on as the activity result. The caller passes the label for the "up"
 * row and the starting path as intent extras. The path shown in tv_currentChoose is the shared
 * state: clicks, the back key, the reset button and folder creation all go through listDirectory,
 * which rewrites that text and rebuilds the list. The confirm and exit paths both copy a path into
 * the launching intent under KEY_FILE_CHOOSED and finish with RESULT_OK.
 */
package com.garbetix.hkliya.downloader.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.guohead.sdk.GuoheAdLayout;
import com.guohead.sdk.GuoheAdManager;
import com.garbetix.hkliya.downloader.R;
import com.garbetix.hkliya.downloader.adapter.FileAdapter;
import com.garbetix.hkliya.downloader.util.FileUtils;

import java.io.File;
import java.util.List;

public class CacheDirChooseActivity extends ListActivity {
	public static final String KEY_FILE_CHOOSED = "file_choosed";// 返回结果的key
	public static final String KEY_PARENT_TEXT = "parent_text";// "返回上级文件夹"列表项的文字
	public static final String KEY_DEFAULT_VALUE = "default_value";// "还原默认值"时显示的值
	/**
	 * parent_text is both the label of row 0 and the marker onListItemClick compares against, so
	 * any list item whose text equals it is treated as "go up".
	 */
	private String parent_text, defaultValue;
	private TextView tv_currentChoose, tv_tip;
	private Button btn_preStep, btn_nextStep,btn_new;
	private boolean isAdViewShown=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = this.getIntent();
		parent_text = intent.getStringExtra(KEY_PARENT_TEXT);
		defaultValue = intent.getStringExtra(KEY_DEFAULT_VALUE);
		// If the caller sends no default, browsing starts at the filesystem root.
		defaultValue = defaultValue == null ? "/" : defaultValue;

		// 初始化布局
		this.setContentView(R.layout.cachedir_choose);
		
		// initGuoHead looks up a view in the layout, so it must run after setContentView.
		initGuoHead();

		tv_tip = (TextView) findViewById(R.id.tip);
		tv_tip.setBackgroundColor(Color.LTGRAY);
		tv_tip.setTextColor(Color.BLACK);

		tv_currentChoose = (TextView) findViewById(R.id.current_choose_dir);
		tv_currentChoose.setText(defaultValue);
		tv_currentChoose.setBackgroundColor(Color.LTGRAY);
		tv_currentChoose.setTextColor(Color.BLACK);

		// 显示文件和子目录
		List<String> list = FileUtils.getChildrenDirs(defaultValue, false);
		// 若不是根目录，则添加"返回上级文件夹"
		if (!defaultValue.equals("/")) {
			// The root has no parent, so only non-root directories get the "up" row at index 0.
			list.add(0, parent_text);
		}
		this.setListAdapter(new FileAdapter(this, R.layout.folderlist, list));

		// 初始化按钮（preStep, nextStep, new)
		btn_preStep = (Button) findViewById(R.id.btn_preStep);
		btn_preStep.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This button does not step up one level; it jumps back to the caller's starting
				// directory.
				tv_currentChoose.setText(defaultValue);
				listDirectory(defaultValue);
			}
		});
		btn_nextStep = (Button) this.findViewById(R.id.btn_nextStep);
		btn_nextStep.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The result is whatever path is displayed at click time, stored in the launching
				// intent, which is then reused as the result intent.
				CacheDirChooseActivity.this.getIntent().putExtra(KEY_FILE_CHOOSED,
					tv_currentChoose.getText());
				CacheDirChooseActivity.this.setResult(
					CacheDirChooseActivity.RESULT_OK, CacheDirChooseActivity.this.getIntent());
				CacheDirChooseActivity.this.finish();
			}
		});
		
		btn_new=(Button)this.findViewById(R.id.btn_new);
		btn_new.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				final AlertDialog.Builder builder=new AlertDialog.Builder(CacheDirChooseActivity.this);
				final EditText et_dirName=new EditText(CacheDirChooseActivity.this);
				builder.setView(et_dirName);
				builder.setCancelable(true);
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						
					}});
				AlertDialog dialog=builder.create();
				dialog.setTitle("文件夹名称");
				// The create button is added to the built dialog rather than the builder, after
				// create().
				dialog.setButton("创建", new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						String dirName=et_dirName.getText().toString();
						// Only 1 to 10 ASCII letters or digits pass, so "music1" is accepted while
						// "my dir" and "" are rejected.
						if(!isDirNameLegal(dirName)){
							Toast.makeText(CacheDirChooseActivity.this, "文件夹名称不合法", Toast.LENGTH_SHORT).show();
							return;
						}
						String path=tv_currentChoose.getText().toString();
						// This avoids a doubled slash: with "abc", "/" becomes "/abc" and
						// "/sdcard" becomes "/sdcard/abc".
						if(path.equals("/")){
							path+=dirName;
						}else{
							path+="/"+dirName;
						}
						boolean isSuccess=FileUtils.createDirectory(path);
						// On success the list moves into the new folder; on failure the view stays
						// put and no message is shown.
						if(isSuccess)
							listDirectory(path);
					}
					
				});
				dialog.show();
				Log.d("hkliya","btn_new clicked.");
			}
			
		});
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		String selectedItemText = (String) this.getListAdapter().getItem(
			position);

		// For the up row, the parent of the shown path becomes the target, e.g. "/sdcard/music"
		// gives "/sdcard"; any other row's text is used as the new path as-is.
		if (selectedItemText.equals(parent_text)) {
			// 返回上级文件夹
			File currentFile = new File(tv_currentChoose.getText().toString());
			selectedItemText = currentFile.getParent();
		} else {
			Log.d("hkliya", String.valueOf(isAdViewShown));
		}

		// 显示文件和子目录
		listDirectory(selectedItemText);
	}

	/**
	 * 处理"返回键"，按下后，返回上级目录
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 means holding the key down does not climb several levels.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
			&& event.getRepeatCount() == 0) {
			if (!tv_currentChoose.getText().equals("/")) {
				File currentFile = new File(tv_currentChoose.getText()
					.toString());
				// The parent of a top-level folder such as "/sdcard" is "/", which ends the climb
				// at the root.
				String selectedItemText = currentFile.getParent();
				listDirectory(selectedItemText);
				return true;
			} else {
				// 提示是否确定不保存设置而退出
				new AlertDialog.Builder(this)
					.setTitle("退出设置？")
					.setMessage("尚未保存设置，是否退出？")
					.setPositiveButton(
						"是",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
								int which) {
								// Leaving without confirming still reports RESULT_OK, but it hands
								// back the starting default rather than the browsed path.
								CacheDirChooseActivity.this.getIntent()
									.putExtra(KEY_FILE_CHOOSED,
										defaultValue); // 将默认值作为choose value
								CacheDirChooseActivity.this.setResult(
									CacheDirChooseActivity.RESULT_OK,
									CacheDirChooseActivity.this.getIntent());
								CacheDirChooseActivity.this.finish();
							}
						})
					.setNegativeButton("否",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
								int which) {
								// 点击"否"按钮后，留在当前页面
							}
						}).show();
			}
		}
		// Other keys fall through unhandled.
		return false;
	}

	/**
	 * 显示给定路径的文件和子目录
	 * 
	 * @param selectedItemText 要显示的目录路径
	 */
	private void listDirectory(String selectedItemText) {
		// The path text is updated first because the up row, the back key and confirm all read
		// their current location from it.
		this.tv_currentChoose.setText(selectedItemText);
		List<String> list = FileUtils.getChildrenDirs(selectedItemText, false);

		// 若不是根目录，则添加"返回上级文件夹"
		if (!selectedItemText.equals("/")) {
			list.add(0, parent_text);
		}

		// A new adapter is built on every navigation rather than updating the old one.
		this.setListAdapter(new FileAdapter(this, R.layout.folderlist, list));
	}
	
	
	private boolean isDirNameLegal(String dirName){
		return dirName.matches("[a-zA-Z0-9]{1,10}"); 
	}
	
	/**
	 * Puts an ad banner, full width and wrapped to its content height, into the footer container
	 * of this layout.
	 */
	private void initGuoHead(){
		RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout footer = (LinearLayout)this.findViewById(R.id.adView_chooseDir);
        GuoheAdLayout ad=new GuoheAdLayout(this);
		footer.addView(ad,lp);
        footer.invalidate();
	}

	@Override
	protected void onDestroy() {
		// The ad manager is finished for this activity before the base class tears it down.
		GuoheAdManager.finish(this);
		super.onDestroy();
	}
	
	
}
