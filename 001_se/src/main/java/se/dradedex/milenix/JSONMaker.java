/*
 * Builds JSON descriptions of album objects and writes them out as numbered data pages per folder
 * and as a folder tree file. Each node comes from createJSONObject, which reads the object's
 * variable scope and metadata to fill in names, paths, sizes, counters and camera or video
 * details. makeDataPages, makeTree and getTree only arrange those nodes into arrays and nested
 * objects. Paging, the list of extra variables and tree recursion are set through the setters or
 * the config-file constructor, and one UTC date formatter is shared by every call on the instance.
 */
package se.dradedex.milenix;

import com.adobe.xmp.XMPException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import javax.script.ScriptException;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import se.dradedex.util.IO;
import se.dradedex.util.MyJSONObject;
import se.dradedex.util.Scope;

public class JSONMaker {
	private AlbumBean engine;
	/**
	 * Number of objects per data page; 0 puts all objects on a single page.
	 */
	private int paging = 0;
	/**
	 * Variable names copied from each object's scope into its JSON when present.
	 */
	private String[] includes = new String[0];
	/**
	 * Controls only whether getTree descends into subfolders; makeTree always recurses.
	 */
	private boolean makeTree = true;
	
	/**
	 * The 'Z' is a literal, so the output is correct only because the initializer below sets the
	 * zone to UTC.
	 */
	private SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	{
		dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	public int getPaging() {
		return paging;
	}
	
	public void setPaging(int paging) {
		this.paging = paging;
	}
	
	public boolean isMakeTree() {
		return makeTree;
	}
	
	public void setMakeTree(boolean makeTree) {
		this.makeTree = makeTree;
	}

	public String[] getIncludes() {
		return includes;
	}
	
	public void setIncludes(String[] includes) {
		this.includes  = includes;
	}
	

	public JSONMaker(AlbumBean engine) {
		this.engine = engine;
	}
	
	/**
	 * Every config key is optional. json-simple yields integers as Long, hence the cast for
	 * paging. A ParseException is logged and the defaults are kept, but read errors propagate. The
	 * reader is closed in finally either way.
	 */
	public JSONMaker(AlbumBean engine, File configFile, int level) throws FileNotFoundException, IOException {
		this.engine = engine;

		JSONParser parser = new JSONParser();
		Reader reader = new FileReader(configFile);
		try {
			JSONObject config = (JSONObject)parser.parse(reader);
			
			if (config.containsKey("paging")) {
				setPaging(((Long)config.get("paging")).intValue());
			}
			if (config.containsKey("include")) {
				JSONArray includes = (JSONArray)config.get("include");
				this.includes = (String[])includes.toArray(new String[includes.size()]);
			}
			if (config.containsKey("makeTree")) {
				setMakeTree((Boolean)config.get("makeTree"));
			}
		} catch (ParseException ex) {
			MileNix.logger.warning(ex.toString());
		} finally {
			reader.close();
		}
		MileNix.logger.finer("Using paging: " + getPaging());
	}

	public String getTreeAsString(AlbumObject rootFolder) throws IOException {
		return getTree(rootFolder).toJSONString();
	}	

	/**
	 * createJSONObject reads the object's variables, so the root's variables are registered first
	 * if missing. A ScriptException is rethrown unchecked.
	 */
	public JSONObject getTree(AlbumObject rootFolder) throws IOException {
		if (rootFolder.getVars() == null)
			try {
				engine.registerVariables(rootFolder, engine.rootOutputDir, false);
			} catch (ScriptException ex) {
				throw new RuntimeException(ex);
			}
			
		MyJSONObject rootNode = createJSONObject(rootFolder, true);
		getTree(rootFolder, rootNode);
		return rootNode;
	}	

	/**
	 * The folder header is built once and reused for every page. Only "objects" and "paging"
	 * change per page. Example: with 25 objects and paging 10, (25-1)/10 = 2 gives pages 0 to 2
	 * (data1 to data3.json). With 0 objects, (0-1)/10 truncates to 0, so one empty page is still
	 * written.
	 */
	@SuppressWarnings("unchecked")
	void makeDataPages(AlbumObject folder, File outputDir, AlbumObject[] allObjects) throws IOException {

		// folder
		MyJSONObject current = createJSONObject(folder);
		current.remove("category");
		
		// album
		MyJSONObject album = new MyJSONObject();
		album.putNotEmpty("title", engine.root.getTitle());
		album.putNotEmpty("description", engine.root.getComment());
		current.putNotEmpty("album", album);

		// objects
		if (paging==0)
			makeDataPage(current, outputDir, allObjects, 0);
		else {
			for (int page=0; page<=(allObjects.length-1)/paging; page++) {
				makeDataPage(current, outputDir, allObjects, page);
			}		
		}
	}
	
	@SuppressWarnings("unchecked")
	private void makeDataPage(MyJSONObject current, File outputDir, AlbumObject[] allObjects, int page) throws IOException {
		JSONArray objects = new JSONArray();
		int last = allObjects.length;
		if (paging != 0)
			last = (page+1)*paging;
		for (int i = paging*page; i < last && i<allObjects.length; i++) {
			AlbumObject ao = allObjects[i];
			if (ao.isIncluded())
				objects.add(createJSONObject(ao));
		}
		current.put("objects", objects);		
		
		// paging
		if (paging != 0) {
			JSONObject pg = new JSONObject();
			if (page > 0)
				pg.put("previous", getPageName(page-1));
			// Uses the same last-page index as makeDataPages, so the last page gets no "next" and
			// the first gets no "previous".
			if (page < (allObjects.length-1)/paging)
				pg.put("next", getPageName(page+1));
			current.putNotEmpty("paging", pg);
		}
		
		// write to file
		IO.writeChangedTextFile(current.toJSONString(), new File(outputDir, getPageName(page)), "UTF-8");
	}
	
	/**
	 * Page indexes start at 0 but file names start at 1, so page 0 becomes data1.json.
	 */
	private String getPageName(int page) {
		return "data"+(page + 1) + ".json";
	}
	
	private MyJSONObject createJSONObject(AlbumObject ao) throws CircularFolderReferenceException {
		return createJSONObject(ao, false);
	}

	/**
	 * Folders keep their own name. Files are mapped through the engine to their output name.
	 */
	private String getTargetName(AlbumObject ao) {
		if (ao.isFolder())
			return ao.getName();
		else
			return engine.getTargetName(ao.getName());
	}
	
	@SuppressWarnings("unchecked")
	private MyJSONObject createJSONObject(AlbumObject ao, boolean treeStyle) throws CircularFolderReferenceException {
		MyJSONObject obj = new MyJSONObject();
		obj.put("name", getTargetName(ao));
		obj.put("path", IO.urlEncode(getTargetName(ao)));
		
		// Web locations show their title as the name and the URL from their file as the path. If
		// the file can't be read, the name and path set above remain.
		if (ao.getCategory() == Category.webLocation)
			try {
				WebLocation wl = new WebLocation(ao.getFile());
				obj.put("name", ao.getTitle());
				obj.put("path", wl.getUrl().toExternalForm());
			} catch (IOException e) {
				// just use defaults
			}

		if (!treeStyle)
			obj.put("category", ao.getCategory().name());
		obj.putNotEmpty("title", ao.getTitle());
		obj.putNotEmpty("comment", ao.getComment());
		obj.put("fileDate", dateFormatter.format(new Date(ao.getFile().lastModified())));
		obj.putNotEmpty("rating", ao.getRating());
		if (ao.getFlag() != Flag.NoFlag)
			obj.put("flag", ao.getFlag().name());
		
		// String.split keeps no empty tail but does return one element for an empty string, so ""
		// gives [""] and "a, b" gives ["a","b"].
		obj.put("keywords", ao.getKeywords().split(", "));
		
		XmpManager xmp = ao.getXmpManager();
		if (xmp != null)
			try {
				obj.putNotEmpty("creator", xmp.getCreator());
				obj.putNotEmpty("rights", xmp.getRights());
				obj.putNotEmpty("rightsURL", xmp.getRightsURL());
			} catch (XMPException e) {
				// do nothing
			}
		
		// Include selected objects
		Scope vars = ao.getVars();
		// For the root, the Scope itself serves as the lookup map. Other objects look up names in
		// vars.getMap().
		Map<String, Object> locals = (ao.getParent() == null) ? vars : vars.getMap();
		for (String var : includes)
			obj.putNotEmpty(var, locals.get(var));

		// Web pages get neither image nor original. Web locations get an image but no original.
		// Folders can get an original and a thumb but no image.
		if (ao.getCategory() != Category.webPage) {
			if (!ao.isFolder()) {
				MyJSONObject image = new MyJSONObject();
				image.putNotEmpty("path", ensureEncoded(ao.getVars().get("imagePath")));
				image.putNotEmpty("width", ao.getVars().get("imageWidth"));
				image.putNotEmpty("height", ao.getVars().get("imageHeight"));
				obj.putNotEmpty("image", image);
			}
			
			if (ao.getCategory() != Category.webLocation) {
				MyJSONObject original = new MyJSONObject();
				original.putNotEmpty("path", ensureEncoded(ao.getVars().get("originalPath")));
				// Width and height are added only when an original path exists.
				if (!original.isEmpty()) {
					original.putNotEmpty("width", ao.getVars().get("originalWidth"));
					original.putNotEmpty("height", ao.getVars().get("originalHeight"));
				}
				obj.putNotEmpty("original", original);
			}
		}
		MyJSONObject thumb = new MyJSONObject();
		thumb.putNotEmpty("path", ensureEncoded(ao.getVars().get("thumbPath")));
		thumb.putNotEmpty("width", ao.getVars().get("thumbWidth"));
		thumb.putNotEmpty("height", ao.getVars().get("thumbHeight"));
		obj.putNotEmpty("thumb", thumb);
		
		// Folders carry direct counters, plus deep ones outside tree style. Files carry their size
		// in bytes instead.
		if (ao.isFolder()) {
			if (!treeStyle)
				obj.put("deepCounters", createCounters(ao, true));
			obj.put("counters", createCounters(ao, false));
		} else
			obj.put("fileSize", ao.getFile().length());
		
		switch (ao.getCategory()) {
		case audio:
			break;
		case image:
			obj.putNotEmpty("camera", createCamera(ao));
			break;
		case video:
			obj.putNotEmpty("video", createVideo(ao));
			break;
		default:
			break;
		}
		return obj;
	}
	
	/**
	 * If the engine already URL-encodes paths they are passed through unchanged, otherwise they
	 * are encoded here, so each path ends up encoded once.
	 */
	private String ensureEncoded(Object o) {
		if (o == null)
			return null;
		String s = (String)o;
		return engine.isUrlEncode()?s:IO.urlEncode(s);
	}
	
	private JSONObject createCounters(AlbumObject folder, boolean deep) throws CircularFolderReferenceException {
		CategoryCounters cnt = MileNixUtilities.countCategories(folder, deep);
		MyJSONObject counters = new MyJSONObject();
		counters.putNotEmpty("total", cnt.getTotalCount());
		counters.putNotEmpty("files", cnt.getFileCount());
		counters.putNotEmpty("folders", cnt.getCount(Category.folder));
		counters.putNotEmpty("images", cnt.getCount(Category.image));
		counters.putNotEmpty("videos", cnt.getCount(Category.video));
		counters.putNotEmpty("audios", cnt.getCount(Category.audio));
		counters.putNotEmpty("webPages", cnt.getCount(Category.webPage));
		counters.putNotEmpty("others", cnt.getCount(Category.other));
		return counters;
	}
	
	@SuppressWarnings("unchecked")
	private MyJSONObject createCamera(AlbumObject ao) {
		MyJSONObject camera = new MyJSONObject();
		Scope vars = ao.getVars();
		// A camera date of 0 or less counts as unknown and is omitted.
		if (ao.getMetadata().cameraDate > 0)
			camera.putNotEmpty("originalDate", dateFormatter.format(new Date(ao.getMetadata().cameraDate)));
		putVar("resolution", vars, camera);
		putVar("flash", vars, camera);
		putVar("focalLength", vars, camera);
		putVar("focalLength35mm", vars, camera);
		putVar("exposureTime", vars, camera);
		putVar("aperture", vars, camera);
		putVar("focusDistance", vars, camera);
		putVar("cameraMake", vars, camera);
		putVar("cameraModel", vars, camera);
		putVar("isoEquivalent", vars, camera);
		camera.putNotEmpty("location", createLocation(ao));
		return camera;
	}
	
	
	private void putVar(String name, Scope vars, MyJSONObject json) {
		json.putNotEmpty(name, vars.get(name));
	}
	
	private MyJSONObject createVideo(AlbumObject ao) {
		MyJSONObject video = new MyJSONObject();
		Scope vars = ao.getVars();
		video.putNotEmpty("fps", vars.get("videoFPS"));
		
		if (vars.containsKey("videoDuration"))
			video.putNotEmpty("duration", vars.get("videoDuration").toString());
		video.putNotEmpty("path", ensureEncoded(ao.getVars().get("originalPath")));	
		video.putNotEmpty("height", vars.get("videoHeight"));	
		video.putNotEmpty("width", vars.get("videoWidth"));	
		return video;
	}
	
	@SuppressWarnings("unchecked")
	private MyJSONObject createLocation(AlbumObject ao) {
		MyJSONObject gps = new MyJSONObject();
		Scope vars = ao.getVars();
		// gpsLocation is expected as "lat,long" with at least two numeric tokens; for example
		// "59.3,18.1" gives lat 59.3 and long 18.1.
		String loc = (String)vars.get("gpsLocation");
		if (loc != null) {
			String[] tokens = loc.split(",");
			gps.put("lat", Float.parseFloat(tokens[0]));
			gps.put("long", Float.parseFloat(tokens[1]));
		}
		gps.putNotEmpty("longitude", vars.get("gpsLongitude"));
		gps.putNotEmpty("latitude", vars.get("gpsLatitude"));
		gps.putNotEmpty("altitude", vars.get("gpsAltitude"));
		return gps;
	}
		
	@SuppressWarnings("unchecked")
	void makeTree(AlbumObject rootFolder, File outputDir) throws IOException {
		MyJSONObject rootNode = createJSONObject(rootFolder, true);
		
		makeTree(rootFolder, rootNode);
		
		IO.writeChangedTextFile(rootNode.toJSONString(), new File(outputDir, "tree.json"), "UTF-8");
	}
	
	@SuppressWarnings("unchecked")
	void makeTree(AlbumObject folder, MyJSONObject node) throws IOException {
		JSONArray children = new JSONArray();
		for (AlbumObject ao : folder.getChildren()) {
			if (ao.isIncluded() && ao.isFolder()) {
				MyJSONObject child = createJSONObject(ao, true);
				makeTree(ao, child);
				children.add(child);
			}
		}
		node.putNotEmpty("folders", children);
	}
	
	@SuppressWarnings("unchecked")
	private void getTree(AlbumObject folder, MyJSONObject node) throws CircularFolderReferenceException {
		JSONArray children = new JSONArray();
		for (AlbumObject ao : folder.getChildren()) {
			if (ao.isIncluded()) {
				MyJSONObject child = createJSONObject(ao);
				if (ao.isFolder() && makeTree)
					getTree(ao, child);
				children.add(child);
			}
		}
		node.putNotEmpty("objects", children);
	}
	
}
