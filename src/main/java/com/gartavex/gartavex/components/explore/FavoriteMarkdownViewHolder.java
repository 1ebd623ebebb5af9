/*
 * Renders a favorite feature's description as a card inside a web view, choosing markdown, raw
 * HTML or escaped plain text from the "description_format" property and wrapping the result in one
 * fixed HTML page shell. setup hides the web view and shows a spinner, and a WebViewClient swaps
 * them back once the page finishes loading. Deleted features show the "unavailable" label. The
 * arrow is hidden when the feature is deleted or has no "url". recycle blanks the page and
 * detaches that client so a reused holder starts clean.
 */
package com.gartavex.gartavex.components.explore;

import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.geojson.GSFeature;
import com.gartavex.gartavex.utils.JSONUtils;
import com.gartavex.gartavex.view.CenterWebView;

import org.commonmark.node.Node;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;
import org.json.JSONObject;

public class FavoriteMarkdownViewHolder extends ExploreCardViewHolder {
	/**
	 * Shared head and tail wrap every format, so markdown, HTML and plain text all get the same
	 * viewport width, padding and font stack.
	 */
	private static final String HTML_HEADER =
			"<html>\n" +
			"\t<head>\n" +
			"\t\t<meta name=\"viewport\" content=\"width=device-width\">\n" +
			"\t\t<style type=\"text/css\">\n" +
			"\t\t\tbody { \n" +
			"\t\t\t\tpadding: 5px 10px;\n" +
			"\t\t\t\tfont-family: \"Avenir-Book\", Helvetica, sans-serif;\n" +
			"\t\t\t}\n" +
			"\t\t\tp {\n" +
			"\t\t\t\tfont-family: \"Avenir-Book\", Helvetica, sans-serif;\n" +
			"\t\t\t}\n" +
			"\t\t</style>\n" +
			"\t</head>\n" +
			"\t<body>\n";

	private static final String HTML_TAIL =
			"\t</body>\n" +
			"</html>";

	private CenterWebView markdownContent;
	private View markdownArrow;
	private View markdownOverlay;
	private ProgressBar markdownSpinner;
	private TextView unavailable;

	public FavoriteMarkdownViewHolder(View view) {
		super(view);

		markdownContent = view.findViewById(R.id.markdown);
		markdownArrow = view.findViewById(R.id.markdownArrow);
		markdownOverlay = view.findViewById(R.id.markdownOverlay);
		markdownSpinner = view.findViewById(R.id.markdownSpinner);
		unavailable = view.findViewById(R.id.unavailable);
	}

	@Override
	public void setup(GSFeature data, boolean favorite, int resourceID) {
		// The base setup runs even when data or properties are null; everything below needs the
		// properties object.
		super.setup(data, favorite, resourceID);
		if (data == null) {
			return;
		}

		JSONObject properties = data.getProperties();
		if (properties == null) {
			return;
		}

		markdownContent.setVerticalScrollBarEnabled(false);
		markdownContent.setHorizontalScrollBarEnabled(false);
		boolean isDeleted = properties.optBoolean("is_deleted");
		unavailable.setVisibility(isDeleted ? View.VISIBLE : View.GONE);
		// The arrow is visible only when the feature is not deleted and has a non-null "url".
		if (isDeleted || JSONUtils.getStringWithNull(properties, "url") == null) {
			markdownArrow.setVisibility(View.GONE);
		} else {
			markdownArrow.setVisibility(View.VISIBLE);
		}

		// A new client is set on every bind; recycle sets it back to null, so the callback only
		// acts while the holder is bound.
		markdownContent.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				if (markdownContent != null) {
					markdownContent.setVisibility(View.VISIBLE);
				}
				if (markdownSpinner != null) {
					markdownSpinner.setVisibility(View.GONE);
				}
			}
		});
		// The content stays invisible behind the spinner until onPageFinished reports the loaded
		// page.
		markdownContent.setVisibility(View.INVISIBLE);
		markdownSpinner.setVisibility(View.VISIBLE);

		// "html" is passed as the fallback format for features without a "description_format"
		// value.
		String format = JSONUtils.getStringWithNull(properties, "description_format", "html");

		if ("markdown".equals(format)) {
			String text = JSONUtils.getStringWithNull(properties, "description", "");
			Parser parser = Parser.builder().build();
			Node document = parser.parse(text);
			// escapeHtml(true) shows raw HTML in markdown source as text, and softbreak "<br/>"
			// keeps single newlines, so "a\nb" renders as "<p>a<br/>b</p>".
			HtmlRenderer renderer = HtmlRenderer.builder().softbreak("<br/>").escapeHtml(true).build();
			String html = HTML_HEADER + renderer.render(document) + HTML_TAIL;
			markdownContent.loadDataWithBaseURL(null, html, "text/html", null, null);
		} else if ("html".equals(format)) {
			// HTML descriptions are inserted into the shell unchanged.
			String html = HTML_HEADER + JSONUtils.getStringWithNull(properties, "description", "") + HTML_TAIL;
			markdownContent.loadDataWithBaseURL(null, html, "text/html", null, null);
		} else {
			// Any other format is plain text: htmlEncode turns "<b>" into "&lt;b&gt;", so markup
			// shows literally inside a single paragraph.
			String html = HTML_HEADER + "<p>" + TextUtils.htmlEncode(JSONUtils.getStringWithNull(properties, "description", "")) + "</p>" + HTML_TAIL;
			markdownContent.loadDataWithBaseURL(null, html, "text/html", null, null);
		}
	}

	@Override
	protected View overlayView() {
		return markdownOverlay;
	}

	@Override
	public void recycle() {
		// Clear the page and detach the client before the holder is reused
		markdownContent.loadUrl("about:blank");
		markdownContent.setWebViewClient(null);
	}
}
