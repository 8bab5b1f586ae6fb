/*
 * Shows the promotion: the cached picture, a download button that opens the promoted package's
 * store page, and a close button. With the isAutoClose extra true, the screen closes after
 * download; otherwise only the close button ends it.
 */
package com.brirarix.gamecenter.digg;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

import com.solberen.tribedefense.R;

/**
 * 推广弹窗与更多游戏
 * isAutoClose为true时(弹窗), 点击下载后关闭
 */
public class DiggActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.digg_main);
		final boolean isAutoClose = getIntent().getBooleanExtra("isAutoClose", false);

		// 显示已下载的推广图片
		File pic = new File(Utils.getDiggDir(), DiggUtils.getDigUrl(this));
		Bitmap bitmap = BitmapFactory.decodeFile(pic.getPath());
		if (bitmap != null) {
			((ImageView) findViewById(R.id.diggpic)).setImageBitmap(bitmap);
		}

		findViewById(R.id.download).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The visit happens before the store page, whether or not that page then opens.
				DiggUtils.visitDiggApi2(DiggActivity.this);
				try {
					startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=" + DiggUtils.getDigPkgName(DiggActivity.this))));
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (isAutoClose) {
					finish();
				}
			}
		});

		findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
