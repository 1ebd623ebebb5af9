/*
 * Binds a card that renders a feature's text in a WebView, choosing markdown, HTML or plain text
 * and wrapping the result in a shared HTML page. A spinner stays visible until the page finishes
 * loading. Taps land on an overlay view instead of the WebView. recycle blanks the page and drops
 * the load callback, so a reused holder starts empty until its next setup.
 */
package com.gartavex.gartavex.components.explore;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.geojson.GSFeature;
import com.gartavex.gartavex.utils.JSONUtils;
import com.gartavex.gartavex.view.CenterWebView;

import org.commonmark.node.Node;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;
import org.json.JSONObject;

public class ExploreMarkdownViewHolder extends ExploreCardViewHolder {
	
	/**
	 * Page prefix shared by all three formats, giving a device-width viewport plus the body
	 * padding and font; HTML_TAIL closes the page.
	 */
	private static final String HTML_HEADER = "<html>\n" +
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
	
	private static final String HTML_TAIL = "\t</body>\n" +
		"</html>";
	
	private CenterWebView markdownContent;
	private View markdownArrow;
	private View markdownOverlay;
	private ProgressBar markdownSpinner;
	private TextView unavailable;
	
	public ExploreMarkdownViewHolder(@NonNull View itemView) {
		super(itemView);
		
		markdownContent = itemView.findViewById(R.id.markdown);
		markdownArrow = itemView.findViewById(R.id.markdownArrow);
		markdownOverlay = itemView.findViewById(R.id.markdownOverlay);
		markdownSpinner = itemView.findViewById(R.id.markdownSpinner);
		unavailable = itemView.findViewById(R.id.unavailable);
	}
	
	@Override
	public void setup(GSFeature tagData, boolean canFavorite, int iconID) {
		super.setup(tagData, canFavorite, iconID);
		
		if (tagData == null) return;
		JSONObject properties = tagData.getProperties();
		if (properties == null) return;
		
		boolean deleted = properties.optBoolean("is_deleted");
		unavailable.setVisibility(deleted ? View.VISIBLE : View.GONE);
		
		// The text source depends on display_details. Without it, a description is treated as
		// HTML, and a missing one falls back to the name, or "?", as plain text. With it,
		// description_format chooses the renderer; optString gives "" when that key is missing,
		// which lands in the plain-text branch.
		JSONObject detail = properties.optJSONObject("display_details");
		String url;
		String content;
		String format;
		
		if (detail == null) {
			url = JSONUtils.getStringWithNull(properties, "url");
			content = JSONUtils.getStringWithNull(properties, "description");
			if (content == null) {
				content = JSONUtils.getStringWithNull(properties, "name", "?");
				format = "text";
			}
			else {
				format = "html";
			}
		}
		else {
			url = JSONUtils.getStringWithNull(detail, "url");
			content = JSONUtils.getStringWithNull(detail, "description", "");
			format = detail.optString("description_format");
		}
		
		// The arrow needs a url and a card that is not deleted.
		if ((url != null) && !deleted) {
			markdownArrow.setVisibility(View.VISIBLE);
		}
		else {
			markdownArrow.setVisibility(View.GONE);
		}
		
		markdownContent.setVerticalScrollBarEnabled(false);
		markdownContent.setHorizontalScrollBarEnabled(false);
		// A new client is installed on every bind because recycle clears it; its callback reveals
		// the page and hides the spinner.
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
		
		// INVISIBLE rather than GONE keeps the WebView's place in layout while it loads.
		markdownContent.setVisibility(View.INVISIBLE);
		markdownSpinner.setVisibility(View.VISIBLE);
		
		if ("markdown".equals(format)) {
			Parser parser = Parser.builder().build();
			Node document = parser.parse(content);
			// softbreak("<br/>") turns single newlines inside a paragraph into visible line breaks
			// instead of plain newlines, which HTML would show as spaces.
			HtmlRenderer renderer = HtmlRenderer.builder().softbreak("<br/>").build();
			content = HTML_HEADER + renderer.render(document) + HTML_TAIL;
			markdownContent.loadDataWithBaseURL(null, content, "text/html", null, null);
		}
		else if ("html".equals(format)) {
			content = HTML_HEADER + content + HTML_TAIL;
			markdownContent.loadDataWithBaseURL(null, content, "text/html", null, null);
		}
		else {
			content = HTML_HEADER + "<p>" + content + "</p>" + HTML_TAIL;
			markdownContent.loadDataWithBaseURL(null, content, "text/html", null, null);
		}
	}
	
	@Override
	protected View overlayView() {
		return markdownOverlay;
	}
	
	@Override
	public void recycle() {
		markdownContent.loadUrl("about:blank");
		markdownContent.setWebViewClient(null);
	}
}
