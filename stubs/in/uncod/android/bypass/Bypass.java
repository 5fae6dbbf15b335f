/*
 * Stand-in for the Bypass markdown library (not served here): turns the markdown of the app's
 * texts into spans: [text](url) links, **bold** and *italic* (or _italic_).
 */
package in.uncod.android.bypass;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Bypass {

	private static final Pattern MARKUP = Pattern.compile("\\[([^\\]]+)\\]\\(([^)\\s]+)\\)|\\*\\*(.+?)\\*\\*|\\*(.+?)\\*|\\b_(.+?)_\\b");

	public Bypass(Context context) {
	}

	/**
	 * Only links, bold and italic become spans in this stub, while the Bypass library also renders
	 * headers, lists, quotes and code blocks.
	 */
	public CharSequence markdownToSpannable(String markdown) {
		SpannableStringBuilder out = new SpannableStringBuilder();
		Matcher m = MARKUP.matcher(markdown);
		int last = 0;
		while (m.find()) {
			out.append(markdown, last, m.start());
			int start = out.length();
			if (m.group(1) != null) {
				out.append(m.group(1));
				out.setSpan(new URLSpan(m.group(2)), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				String text = m.group(3) != null ? m.group(3) : m.group(4) != null ? m.group(4) : m.group(5);
				out.append(text);
				out.setSpan(new StyleSpan(m.group(3) != null ? Typeface.BOLD : Typeface.ITALIC), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			last = m.end();
		}
		return out.append(markdown, last, markdown.length());
	}
}
