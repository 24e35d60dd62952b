/*
 * Shows a themed dialog with a fixed multi-line description and a button that dismisses it.
 */
package com.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evrovik.R;

public class AboutDialog extends Dialog {

	public Context m_context = null;
	public TextView m_TextView = null;
	public Button m_OkBtn = null;

	public AboutDialog(Context context) {
		super(context, R.style.DialogTheme);
		m_context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The views below are looked up after setContentView, because findViewById searches the
		// layout set here.
		this.setContentView(R.layout.aboutdlg);

		m_TextView = (TextView) findViewById(R.id.contentText);
		String strContext = "    掌上应用园(http://www.appgarden.example)是一个专门专注于手机软件下载服务的网站，"
				+ "该公司的目的就是打造一个实力最强大的安卓下载支持平台。该平台包含以下内容:\r\n\r\n"
				+ "1.http://www.appgarden.example\r\n" + "2.http://m.appgarden.example\r\n"
				+ "3.掌上乐园(手机端--就是该软件)\r\n"
				+ "4.安卓同步工具\r\n" + "5.刷机大师(PC端)\r\n";
		m_TextView.setText(strContext);

		m_OkBtn = (Button) findViewById(R.id.aboutbtn);
		m_OkBtn.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The dialog closes when the finger is released, not on press; returning false
				// leaves the event to the button's own handling.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					AboutDialog.this.dismiss();
				}

				return false;
			}
		});
	}

}
