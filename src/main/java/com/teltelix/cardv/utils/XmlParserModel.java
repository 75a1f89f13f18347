/*
 * Turns one camera reply string into a status. The RESP_GOON marker is kept as it is; anything
 * else is pull-parsed up to the first Status element. resultString then holds either the marker or
 * the status text, and the other getters read the fields set here.
 */
package com.teltelix.cardv.utils;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

/**
 * Reads the result of one camera reply: the text of its first Status tag. NetworkGet hands
 * callers "" on a failure and NetworkGet.RESP_GOON for a 2001 it filtered or that succeeded.
 */
public class XmlParserModel {

	/** The Status text, or "Goon"; "" when there is none. */
	public String resultString = "";
	private String status = "";
	private boolean respGoon;

	public XmlParserModel(String xml) {
		// A null reply leaves both status and resultString as "".
		if (xml == null) {
			return;
		}
		// The marker is checked before parsing because it is not XML.
		if (NetworkGet.RESP_GOON.equals(xml)) {
			respGoon = true;
			resultString = xml;
			return;
		}
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG && "Status".equals(parser.getName())) {
					// nextText returns the element's text, trimmed of surrounding whitespace. The
					// break keeps only the first Status.
					status = parser.nextText().trim();
					break;
				}
				event = parser.next();
			}
		} catch (Exception e) {
			// not the camera's XML
		}
		// After a parse error, status keeps whatever was read before the error, which is "" when
		// no Status tag was reached.
		resultString = status;
	}

	public String getStatus() {
		return status;
	}

	/** Status 0: the camera did it. */
	public boolean isResult() {
		return Const.Success.equals(status);
	}

	public boolean isRespGoon() {
		return respGoon;
	}
}
