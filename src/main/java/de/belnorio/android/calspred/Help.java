/*
 * Activity that shows the bundled help page: it reads the raw HTML resource fully into memory,
 * renders it with Html.fromHtml in the help layout's text view and makes its links clickable.
 */
package de.belnorio.android.calspred;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import de.belnorio.android.calspredlight.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class Help extends Activity {	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.help);

		final TextView helpText = findViewById(R.id.help_content);

		Context context = helpText.getContext();
		InputStream inputStream = context.getResources().openRawResource(R.raw.help);

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[1024];
			int i;
			// Copies in 1024-byte chunks until read returns a negative count at end of stream.
			while (true) {
				i = inputStream.read(buffer);
				if (i < 0)
					break;
				byteArrayOutputStream.write(buffer, 0, i);
			}
			byte[] result = byteArrayOutputStream.toByteArray();
			// Decodes the bytes with the platform default charset.
			String html = new String(result);
			helpText.setText(Html.fromHtml(html));
			helpText.setMovementMethod(LinkMovementMethod.getInstance());
		} catch (Exception e) {
			helpText.setText(e.toString());
		}
	}
}
