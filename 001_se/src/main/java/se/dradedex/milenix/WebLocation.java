/*
 * Represents a web bookmark stored as a plist-style .webloc file: it reads the URL from such a
 * file, writes one back, and fetches the page to pull out a title, a description and a
 * representative image. Redirects are followed lazily through assertResolved, and setUrl clears
 * the resolved flag. findRepresentingImage fills title, description and imageUrl as side effects,
 * so the getters return empty strings or null until it has run. Image sources are tried in a fixed
 * order: og:image, folderthumb.jpg, thumbs-to-slides images, sized img tags, then album.rss media
 * entries.
 */
package se.dradedex.milenix;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;
import org.jsoup.helper.StringUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import se.dradedex.util.IO;

public class WebLocation {

	private static final String USER_AGENT = "curl/7.51.0";
	private URL url;
	/**
	 * True once url has been through redirect resolution; setUrl clears it so that a new URL is
	 * resolved again.
	 */
	private boolean resolved;
	private URL imageUrl;
	private String title;
	private String description;

	public WebLocation(URL url) {
		this.url = url;
	}	

	public WebLocation(String url) throws MalformedURLException, IOException {
		this(new URL(url));
	}	

	/**
	 * Follows at most five Location redirects once and caches the result in url, so later calls
	 * return it without network access.
	 */
	public URL assertResolved() throws IOException {
		if (!resolved) {
			url = resolveRedirectedURL(url);
			resolved = true;
		}
		return url;
	}
	
	/**
	 * Takes the first key element whose text is exactly URL and uses the next element sibling as
	 * its value, as in key URL followed by a string element. If that key has no element sibling,
	 * the loop stops and an IOException reports the missing value.
	 */
	public WebLocation(File webLocFile) throws IOException {
		try {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			docFactory.setValidating(false);
			// DTD and entity loading is turned off, so parsing does not fetch the doctype the
			// plist declares.
			docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(webLocFile);
			doc.getDocumentElement().normalize();

			NodeList keys = doc.getElementsByTagName("key");
			for (int i=0; i<keys.getLength(); i++) {
				Node key = keys.item(i);
				if (key.getTextContent().equals("URL")) {
					Node value = key.getNextSibling();
					// Skips the whitespace text nodes that sit between the key and its value.
					while (value != null && value.getNodeType() != Node.ELEMENT_NODE)
						value = value.getNextSibling();
					if (value == null)
						break;
					url = new URL(value.getTextContent());
					return;
				}
			}

			throw new IOException("Missing URL value in " + webLocFile);
		} catch (ParserConfigurationException | SAXException ex) {
			throw new IOException(ex);
		}
	}

	public URL getUrl() {
		return url;
	}

	public void setUrl(URL url) {
		this.url = url;
		resolved = false;
	}

	/**
	 * Builds a minimal plist of the form plist version 1.0, then dict, then key URL and a string
	 * holding url, so url must be non-null.
	 */
	private Document createDocument() throws ParserConfigurationException {
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		Document doc = docBuilder.newDocument();
		Element rootElement = doc.createElement("plist");
		rootElement.setAttribute("version", "1.0");
		doc.appendChild(rootElement);
		Element dict = doc.createElement("dict");
		rootElement.appendChild(dict);
		Element key = doc.createElement("key");
		key.appendChild(doc.createTextNode("URL"));
		dict.appendChild(key);
		Element string = doc.createElement("string");
		string.appendChild(doc.createTextNode(url.toExternalForm()));
		dict.appendChild(string);
		return doc;
	}

	/**
	 * Writes indented output with the plist doctype; transformer failures are rethrown unchecked.
	 */
	private void writeToStreamResult(Document doc, StreamResult result) throws IOException {
		try {
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, "-//Apple//DTD PLIST 1.0//EN");
			transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, "http://www.apple.com/DTDs/PropertyList-1.0.dtd");
			DOMSource source = new DOMSource(doc);
			transformer.transform(source, result);
		} catch (TransformerException pce) {
			throw new RuntimeException(pce);
		}		
	}

	/**
	 * Redirects are resolved first, so the host is that of the final target; if resolution fails,
	 * the unresolved host is used. The result is the host, a dash, the current millis modulo 1000
	 * and the extension, e.g. host-437.webloc, so the suffix is 0 to 999 and names can repeat. A
	 * null url gives -437.webloc.
	 */
	public String getFileName() {
		String host = "";
		if (this.url != null) {
			try {
				assertResolved();
			} catch (IOException e) {
				// noop
			}
		}
		if (this.url != null)
			host = this.url.getHost();
		return host + "-" + System.currentTimeMillis() % 1000 + ".webloc";
	}

	public void writeToFile(File f) throws IOException {
		try {
			writeToStreamResult(createDocument(), new StreamResult(f));
		} catch (ParserConfigurationException ex) {
			throw new RuntimeException(ex);
		}
	}

	public void print() {
		try {
			writeToStreamResult(createDocument(), new StreamResult(System.out));
		} catch (IOException | ParserConfigurationException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Sends the bookmark URL as the Referer; imageUrl is only updated after the read returns
	 * without throwing.
	 */
	public BufferedImage readImage(URL u) throws IOException {
		BufferedImage im = readImage(u, url);
		imageUrl = u;
		return im;
	}

	/**
	 * File URLs are read directly; any other URL is cast to an HTTP connection. ImageIO.read
	 * returns null when no reader recognises the data, so a null result is possible without an
	 * exception.
	 */
	public static BufferedImage readImage(URL u, URL referrer) throws IOException {
		if ("file".equals(u.getProtocol()))
			return ImageIO.read(u);

		HttpURLConnection conn = (HttpURLConnection)u.openConnection();
		conn.setRequestProperty("User-Agent", USER_AGENT);
		if (referrer != null)
			conn.setRequestProperty("Referer", referrer.toExternalForm());
		try (InputStream is = conn.getInputStream()) {
			return ImageIO.read(is);
		}
	}

	/**
	 * Each hop requests u without following redirects and reads Location, which may be relative
	 * and is resolved against u. A hop count of 0 returns u unchanged, so a loop such as A to B to
	 * A stops after five hops.
	 */
	private static URL resolveRedirectedURL(URL u, int hops) throws IOException {
		if (hops == 0)
			return u;
		HttpURLConnection conn = (HttpURLConnection)u.openConnection();
		conn.setRequestProperty("User-Agent", USER_AGENT);
		conn.setInstanceFollowRedirects(false);
		String location = conn.getHeaderField("Location");
		conn.disconnect();
		if (location != null)
			return resolveRedirectedURL(new URL(u, location), --hops);
		else
			return u;
	}

	private static URL resolveRedirectedURL(URL u) throws IOException {
		return resolveRedirectedURL(u, 5);
	}  

	public BufferedImage findRepresentingImage() throws IOException {
		assertResolved();
		org.jsoup.nodes.Document doc;
		try {
			// Jsoup fetch with a 2000 ms timeout; on failure it retries once with the encoded URL.
			doc = Jsoup.parse(url, 2000);
		} catch (IOException ex) {
			// retry once with encoded url
			doc = Jsoup.parse(new URL(IO.urlEncode(url.toExternalForm())), 2000);
		}

		// title
		org.jsoup.nodes.Element title = doc.select("head >meta[property=og:title]").first();
		// Prefers the og:title content and falls back to the text of the title element; the field
		// is left unchanged if neither exists.
		if (title != null && title.hasAttr("content"))
			this.title = title.attr("content");
		else {
			title = doc.select("head > title").first();
			if (title != null)
				this.title = title.text();
		}

		// description
		org.jsoup.nodes.Element desc = doc.select("head > meta[property=og:description]").first();
		// Tries og:description first, then meta name=description.
		if (desc != null && desc.hasAttr("content"))
			description = desc.attr("content");
		else {
			desc = doc.select("head > meta[name=description]").first();
			if (desc != null && desc.hasAttr("content"))
				description = desc.attr("content");
		}

		// associated image
		org.jsoup.nodes.Element meta = doc.select("head > meta[property=og:image]").first();
		// If og:image fails to load, the later sources are tried. A null result from a readable
		// but undecodable image is returned at once.
		if (meta != null) {
			try {
				return readImage(new URL(meta.absUrl("content")));
			} catch (IOException ignore) {
			}
		}

		// possible images in folders
		URL imageURL = StringUtil.resolve(url, "folderthumb.jpg");
		// folderthumb.jpg is resolved against the page URL; the remaining strategies run only if
		// this fetch throws.
		try {
			return readImage(imageURL);
		} catch (IOException ex) {
			// For any img src containing thumbs/, tries the same path under slides/.
			for (org.jsoup.nodes.Element img : doc.select("img")) {
				if (img.hasAttr("src")) {
					String src = img.absUrl("src");
					if (src.contains("thumbs/")) {
						src = src.replace("thumbs/", "slides/");
						try {
							return readImage(StringUtil.resolve(url, src));
						} catch (IOException ignore) {
						}
					}
				}
			}
			// Declared images must be at least 120 by 120. Undeclared ones are downloaded and kept
			// only if they are strictly larger than 120 in both dimensions. Non-numeric sizes skip
			// the image.
			for (org.jsoup.nodes.Element img : doc.select("img")) {
				if (img.hasAttr("src")) {
					String src = img.absUrl("src");
					if (img.hasAttr("width") && img.hasAttr("height")) {
						int w, h;
						try {
							w = Integer.parseInt(img.attr("width"));
							h = Integer.parseInt(img.attr("height"));
						} catch (NumberFormatException ignore) {
							continue;
						}
						if (w >= 120 && h >= 120) {
							try {
								return readImage(StringUtil.resolve(url, src));
							} catch (IOException ignore) {
							}
						}
					} else {
						try {
							BufferedImage bi = readImage(new URL(src));
							if (bi != null && bi.getWidth() > 120 && bi.getHeight() > 120)
								return bi;
						} catch (IOException ignore) {
						}
					}
				}
			}

			// media RSS
			try {
				// Tries each media:content url of album.rss beside the page, in order. An HTTP
				// error status on the feed is ignored; other IOExceptions propagate.
				URL rssUrl = StringUtil.resolve(url, "album.rss");
				org.jsoup.nodes.Document rssDoc = Jsoup.parse(rssUrl, 2000);
				for (org.jsoup.nodes.Element link : rssDoc.select("media|content")) {
					try {
						return readImage(new URL(link.absUrl("url")));
					} catch (IOException ignore) {
					}
				}
			} catch (HttpStatusException ignore) {
			}
		}

		// give up
		return null;
	}

	/**
	 * Null until readImage(URL) has loaded an image.
	 */
	public URL getImageUrl() {
		return imageUrl;
	}

	public String getTitle() {
		return title != null ? title : "";
	}

	public String getDescription() {
		return description != null ? description : "";
	}
}
