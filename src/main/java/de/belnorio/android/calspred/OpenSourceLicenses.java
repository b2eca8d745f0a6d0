/*
 * Activity that reuses the help layout to show the bundled open-source licence HTML, read fully
 * from a raw resource and rendered with Html.fromHtml; unlike the help screen, its links are not
 * made clickable.
 */
package de.belnorio.android.calspred;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import de.belnorio.android.calspredlight.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class OpenSourceLicenses extends Activity {	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.help);

		TextView helpText = findViewById(R.id.help_content);

		Context context = helpText.getContext();
		InputStream inputStream = context.getResources().openRawResource(R.raw.open_source_licenses);

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[1024];
			int i;
			// Reads 1024-byte chunks until end of stream; the bytes are then decoded with the
			// platform default charset.
			while (true) {
				i = inputStream.read(buffer);
				if (i < 0)
					break;
				byteArrayOutputStream.write(buffer, 0, i);
			}
			byte[] result = byteArrayOutputStream.toByteArray();
			String html = new String(result);
			helpText.setText(Html.fromHtml(html));
		} catch (Exception e) {
			helpText.setText(e.toString());
		}
	}
}
