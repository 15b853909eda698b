/*
 * Parses a PID options XML string into the settings a capture uses. parse builds a DOM, keeps the
 * first Opts element, the first Demo element and all Param elements, then reads the numeric Opts
 * attributes into fields. The getters read those fields or the saved Opts element, so they need an
 * earlier parse that returned 0.
 */
package com.valdator.rdservice;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The caller's PID options, as the Capture button sends them:
 * &lt;PidOptions ver&gt;&lt;Opts fCount fType format timeout pTimeout pgCount env wadh otp posh/&gt;
 * &lt;Demo/&gt;&lt;CustOpts&gt;&lt;Param name value/&gt;&lt;/CustOpts&gt;&lt;/PidOptions&gt;.
 * parse answers 0 for valid options, else the error code that SgiCapture puts in the Resp.
 */
public class PidOptions {

	public static final int ERR_INVALID_XML = 100;
	public static final int ERR_NO_OPTS = 110;
	public static final int ERR_INVALID_NUMBER = 120;

	private Element opts;
	private Element demo;
	private NodeList params;
	private int fingerCount;
	private int fingerType;
	private int format;
	private int timeout;
	private int pTimeout;
	private int pageCount;

	/**
	 * Checks run in this order: malformed or truncated XML gives 100 before anything is stored, a
	 * missing Opts gives 110, and a non-integer attribute gives 120 with the earlier numbers
	 * already updated; for example timeout="10s" leaves fCount, fType and format set.
	 */
	public int parse(String xml) {
		Document document;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			return ERR_INVALID_XML;
		}
		NodeList optsList = document.getElementsByTagName("Opts");
		if (optsList.getLength() == 0) {
			return ERR_NO_OPTS;
		}
		opts = (Element) optsList.item(0);
		NodeList demoList = document.getElementsByTagName("Demo");
		demo = demoList.getLength() > 0 ? (Element) demoList.item(0) : null;
		// Param elements are collected in document order from the whole document, not only from
		// inside CustOpts.
		params = document.getElementsByTagName("Param");
		try {
			fingerCount = number("fCount", 0);
			fingerType = number("fType", 0);
			format = number("format", 0);
			// An absent or blank timeout becomes 10000, while the other counts default to 0.
			timeout = number("timeout", 10000);
			pTimeout = number("pTimeout", 0);
			pageCount = number("pgCount", 0);
		} catch (NumberFormatException e) {
			return ERR_INVALID_NUMBER;
		}
		return 0;
	}

	/**
	 * getAttribute gives an empty string for a missing attribute, so missing and whitespace-only
	 * values both take the default, and " 15 " trims to 15.
	 */
	private int number(String name, int defaultValue) {
		String value = opts.getAttribute(name).trim();
		return value.isEmpty() ? defaultValue : Integer.parseInt(value);
	}

	public int getFingerCount() {
		return fingerCount;
	}

	public int getFingerType() {
		return fingerType;
	}

	public int getFormat() {
		return format;
	}

	public int getTimeout() {
		return timeout;
	}

	public int getPTimeout() {
		return pTimeout;
	}

	public int getPageCount() {
		return pageCount;
	}

	public String getEnv() {
		return opts.getAttribute("env");
	}

	public String getWadh() {
		return opts.getAttribute("wadh");
	}

	public String getOtp() {
		String otp = opts.getAttribute("otp");
		// An absent or empty otp comes back as null, not as an empty string.
		return otp.isEmpty() ? null : otp;
	}

	/** One position a finger: the posh list split on commas, UNKNOWN where fewer are given. */
	public String[] getPosh() {
		// With fCount 2 and posh "RIGHT_THUMB" the result is {RIGHT_THUMB, UNKNOWN}; when more
		// names than fCount are given, the array grows to hold them all.
		String list = opts.getAttribute("posh");
		String[] given = list.isEmpty() ? new String[0] : list.split(",");
		String[] posh = new String[Math.max(fingerCount, given.length)];
		for (int i = 0; i < posh.length; i++) {
			posh[i] = i < given.length ? given[i].trim() : "UNKNOWN";
		}
		return posh;
	}

	public String getDemoXml() {
		if (demo == null) {
			return null;
		}
		// The Demo element is written out with its children and without an XML declaration; any
		// transformer failure gives null.
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(demo), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			return null;
		}
	}

	public String getCustomOption(String name) {
		// The first Param whose name matches wins; a missing value attribute gives an empty
		// string, and no match gives null.
		for (int i = 0; i < params.getLength(); i++) {
			Element param = (Element) params.item(i);
			if (param.getAttribute("name").equals(name)) {
				return param.getAttribute("value");
			}
		}
		return null;
	}
}
