/*
 * Shows one homework record, fetched by id from HwkMgr, by copying its map values into text views.
 * If the attachment file already exists under Config.appDir, attachmentPath and the attachment
 * name, tapping the label opens it in another app. If the file is missing but an attachmentUrl
 * exists, the same listener is attached and a download starts; the listener does nothing until the
 * file exists. The id survives recreation through the "hwkId" key.
 */
package hk.dorlatra;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import hk.dorlatra.classes.Config;
import hk.dorlatra.classes.HwkMgr;
import hk.dorlatra.parent.hkfewwcb.R;

import java.io.File;
import java.util.HashMap;

public class HwkDetailAty extends ModuleAty {
	private HwkMgr						hwkMgr;
	private HashMap<String, String>	hwk;
	private String						hwkId;
	private TextView					tv_attachment;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hwk_detail);
		hwkMgr = cfg.getHwkMgr();
		// On first launch, the id comes from the intent. After recreation, it comes from the
		// "hwkId" saved below.
		if (savedInstanceState == null) {
			extras = getIntent().getExtras();
			hwkId = extras.getString("id");

		} else {
			hwkId = savedInstanceState.getString("hwkId");

		}
		setView();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Written before calling super so the id is in the bundle that will be handed back to
		// onCreate.
		savedInstanceState.putString("hwkId", hwkId);
		super.onSaveInstanceState(savedInstanceState);
	}

	private void setView() {
		hwk = hwkMgr.getHomework(hwkId);
		
		// The colour string must be in a form Color.parseColor accepts, such as "#RRGGBB".
		if (hwk.containsKey("bgColor")) {
			if (hwk.get("bgColor") != null) {
				TextView tv_bgColor = (TextView) findViewById(R.id.bgColor);
				tv_bgColor.setBackgroundColor(Color.parseColor(hwk.get("bgColor")));
			}
		}

		TextView tv = (TextView) findViewById(R.id.code);
		tv.setText(hwk.get("code"));

		tv = (TextView) findViewById(R.id.hwkTitle);
		tv.setText(hwk.get("title"));

		tv = (TextView) findViewById(R.id.publishDate);
		tv.setText(hwk.get("publishDate"));

		tv = (TextView) findViewById(R.id.handinDate);
		tv.setText(hwk.get("handinDate"));

		tv = (TextView) findViewById(R.id.subjectName);
		tv.setText(hwk.get("subjectName"));

		tv = (TextView) findViewById(R.id.marks);
		tv.setText(hwk.get("marks"));

		tv = (TextView) findViewById(R.id.remark);
		tv.setText(hwk.get("remark"));

		// The missing marker is set to "Yes" only for exactly "1"; any other value leaves the view
		// as its layout defines it.
		if (hwk.get("missing") != null) {
			if (hwk.get("missing").equals("1")) {
				tv = (TextView) findViewById(R.id.missing);
				tv.setText("Yes");
			}
		}

		tv_attachment = (TextView) findViewById(R.id.attachment);
		// An empty attachment name means there is no attachment, and the label keeps its layout
		// text and gets no listener.
		if (!hwk.get("attachment").equals("")) {

			// The local path joins Config.appDir, the record's attachmentPath, a slash and the
			// attachment name; onClick rebuilds the same path.
			File file = new File(Config.appDir + hwk.get("attachmentPath") + "/" + hwk.get("attachment"));
			if (file.exists()) {
				tv_attachment.setText(hwk.get("fileName"));
				tv_attachment.setCompoundDrawablesWithIntrinsicBounds(R.drawable.file_download, 0, 0, 0);
				tv_attachment.setOnClickListener(attachmentListener);
			} else {
				if (hwk.get("attachmentUrl") != null) {
					tv_attachment.setText(hwk.get("fileName"));
					tv_attachment.setCompoundDrawablesWithIntrinsicBounds(R.drawable.file_download, 0, 0, 0);
					tv_attachment.setOnClickListener(attachmentListener);
					// The listener is attached before the download ends, which is why onClick
					// checks that the file exists first.
					Config.download(hwk.get("attachmentUrl"),hwk.get("attachmentPath"));
				}
			}
		}
	}
	private View.OnClickListener	attachmentListener	= new View.OnClickListener() {
															@Override
															public void onClick(View v) {
																String path = Config.appDir + hwk.get("attachmentPath") + "/" + hwk.get("attachment");
																Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
																File file = new File(path);
																// Until the download has ended there is nothing to open.
																if (!file.exists()) {
																	return;
																}
																// The MIME type comes from the file URI's extension,
																// so a file named "notes.pdf" is opened as
																// "application/pdf".
																String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
																String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
																intent.setDataAndType(Uri.fromFile(file), mimetype);
																// No app may handle the type, or a null type.
																try {
																	startActivity(intent);
																} catch (ActivityNotFoundException e) {
																	Log.d("schoolapp", "no app opens " + path);
																}
															}
														};


}
