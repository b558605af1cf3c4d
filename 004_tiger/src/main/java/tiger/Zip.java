package tiger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import se.dradedex.milenix.AlbumBean;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Category;
import se.dradedex.milenix.CompiledBase;
import se.dradedex.milenix.MileNix;
import se.dradedex.milenix.MileNixUtilities;
import se.dradedex.util.Scope;

/**
 * Builds zip archives in the album output directory: one of the whole output tree, or one per
 * folder holding that folder's files.
 */
public class Zip extends CompiledBase {
	public Zip(AlbumBean engine) { super(engine); }
	
	/**
	 * Status stack
	 */
	private final ArrayList<String> statusStack = new ArrayList<>();

	/**
	 * Show status text, but save previous one
	 * @param s the status text to show
	 */
	private void updateStatus(String s) {
		if ( window != null ) {
			statusStack.add ( window.statusBar.getText() );
			window.statusBar.setText ( s );
		}
	}

	/**
	 * Restore previously saved status text
	 */
	private void revertStatus() {
		if ( window != null ) {
			// An empty stack clears the bar instead of failing, so an extra revert does nothing
			// worse.
			if ( statusStack.isEmpty() ) {
				window.statusBar.setText ( "" );
			} else {
				window.statusBar.setText ( statusStack.get ( statusStack.size() - 1 ) );
				statusStack.remove ( statusStack.size() - 1 );
			}
		}
	}

	/**
	 * Decode a string from Url to text. If charset is unsupported, just return the string unchanged.
	 * @param s string to decode
	 * @return decoded string
	 */
	private String urlDecode(String s) {
		if ( s == null )
			return s;    // Source is null ==> return null (to prevent NullPointerException)
		try {
			// UTF-8 is always supported by the JVM, so the catch is not reached. '+' becomes a
			// space, and a malformed % sequence throws IllegalArgumentException to the caller.
			s = URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			MileNix.logger.log ( Level.WARNING, "Unsupported encoding exception \"{0}\"", s);
		}
		return s;
	}

	/**
	 * Check if object is null or the empty String
	 * @param o the Object checked
	 * @return true if object is null or empty String
	 */
	private boolean isEmpty ( Object o ) {
		// Whitespace-only text also counts as empty.
		return ( o == null || o.toString().trim().equals("") );
	}

	/**
	 * Add all files in folder to zip
	 * @param folder the folder whose files should be added to zip
	 * @param out the zip file
	 * @param type string denoting what kind of files should be added
	 * @return number of added files
	 */
	private int zipFolder ( AlbumObject folder, ZipOutputStream out, String type ) throws IOException {
		byte [] buff = new byte[2048];
		// "originals" takes the source file itself; "included" or "hires" read originalPath; any
		// other type reads imagePath for images and closeupPath for other items.
		boolean orig = type.equals ( "originals" );
		boolean incl = type.equals ( "included" ) || type.equals ( "hires" );
		File outDir = new File ( rootOutputDirectory, folder.getPathFromRoot() );
		File file = null;
		int added = 0;
		for ( AlbumObject ao : folder.getChildren() ) {
			file = null;
			if ( ao.isIncluded() ) {
				final Category cat = ao.getCategory();
				// Pages, subfolders and web locations never go into this archive; subfolders get
				// their own from zipImages.
				if ( cat != Category.webPage && cat != Category.folder && cat != Category.webLocation ) {
					if ( orig ) {
						file = ao.getFile();
					} else {
						Scope vars = ao.getVars();
						if ( vars != null ) {
							String f = (String) ((Map) vars).get ( incl ? "originalPath" : ( cat == Category.image ? "imagePath" : "closeupPath" ) );
							f = urlDecode ( f );
							MileNix.logger.log ( Level.FINER, "zipFolder: Adding {0} ({1})", new Object[]{ao.getName(), f} );
							if ( !isEmpty(f) )
								file = new File ( outDir, f );
						}
					}

					if ( file != null && file.exists() ) {
						FileInputStream in = null;
						try {
							in = new FileInputStream ( file );
						} catch (FileNotFoundException e) {
							MileNix.logger.log ( Level.WARNING, "zipFolder: File could not be opened: {0}", file.toString() );
						}
						if ( in != null ) {
							int len;
							try {
								// Entries carry only the file name. A second entry with the same
								// name makes putNextEntry throw ZipException, which the catch
								// below logs.
								out.putNextEntry ( new ZipEntry ( file.getName() ) );
								while ( (len=in.read(buff)) > 0 ) {
									out.write ( buff, 0, len );
								}
								out.closeEntry();
								added++;
							} catch (ZipException e) {
								MileNix.logger.log ( Level.WARNING, "IO Exception {0}", e );
							} finally {
								in.close();
							}
						}
					} else {
						// In "included" and "hires" modes a missing file is skipped without a
						// warning.
						if ( !incl ) {
							MileNix.logger.log ( Level.WARNING, "zipFolder: File does not exists: {0}",
								file == null ? ao.getName() : file.toString() );
						}
					}
				}
			}
		}
		return added;
	}

	/**
	 * Zip given set of images in given folder containing the images
	 * @param folder folder containing the images
	 * @param type String indicating what set of images should be included
	 */
	private void zipImages ( AlbumObject folder, String type ) {
		String zipName = folder.getWebName() + ".zip";
		updateStatus ( "Zipping files in folder: " + folder.toString() );
		try {
			File zip = new File ( rootOutputDirectory, folder.getPathFromRoot() );
			// If the folder's output directory does not exist nothing is written, but its
			// subfolders are still visited below.
			if ( zip.exists() ) {

				zip = new File ( zip, zipName );
				// Rebuilt only when missing or older than the folder's last change.
				if ( !zip.exists() || zip.lastModified() < folder.getLastModified() ) {
					if ( zip.exists() && zip.canWrite() )
						zip.delete();

					int added;
					// The stream is closed before the empty check, so the file can be deleted.
					try ( ZipOutputStream zout = new ZipOutputStream ( new FileOutputStream ( zip ) ) ) {
						added = zipFolder ( folder, zout, type );
						zout.flush();
					} catch (IOException e) {
						zip.delete();
						throw e;
					}
					// An archive with no entries is removed, so folders without matching files get
					// no zip.
					if ( added == 0 ) {
						zip.delete();
					}
				}
			}
		} catch (IOException e) {
			MileNix.logger.log ( Level.WARNING, "IO Error:", e );
		}
		revertStatus();

		// Subfolders run after this folder's status is reverted, so the stack never holds more
		// than one entry here.
		for ( AlbumObject ao : folder.getChildren() ) {
			if ( ao.getCategory() == Category.folder && ao.isIncluded() && !ao.isHidden() ) {
				zipImages ( ao, type );
			}
		}
	}

	/**
	 * Add all files in given folder to zip
	 * @param folder the folder be zipped
	 * @param out the zip 
	 * @param base string denoting where relative paths start
	 * @param zipName name of zip file ( will be exluced from zip)
	 * @return number of files added
	 */
	private int zipAll ( File folder, ZipOutputStream out, String base, String zipName ) throws IOException {
		byte [] buff = new byte[2048];
		// The extra 1 also strips the separator after base, e.g. base "/out" (length 4) and file
		// "/out/a/b.jpg" give the entry "a/b.jpg".
		int baselen = base.length() + 1;
		int added = 0;
		updateStatus ( "Zipping folder: " + folder.toString() );
		try {
		for ( File f : folder.listFiles() ) {
			if ( f.isDirectory() ) {
				added += zipAll ( f, out, base, zipName );
			} else {
				String name = f.getName();
				// Files with the archive's name are skipped at every depth, so the archive being
				// written is not added to itself.
				if ( !name.equals ( zipName ) ) {
					name = f.getAbsolutePath();
					if ( baselen > 0 )
						name = name.substring ( baselen );
					FileInputStream in = null;
					try {
						in = new FileInputStream ( f );
					} catch (IOException e) {
						MileNix.logger.log ( Level.WARNING, "File error: {0}, {1}", new Object[]{ f.getName(), e } );
					}
					if ( in != null ) {
						int len;
						try {
							out.putNextEntry ( new ZipEntry ( name ) );
							while ( (len=in.read(buff)) > 0 ) {
								out.write ( buff, 0, len );
							}
							out.closeEntry();
							added++;
						} catch (ZipException e) {
							MileNix.logger.log ( Level.WARNING, "IO Exception {0}", e );
						} finally {
							in.close();
						}
					}
				}
			}
		}
		} finally {
			revertStatus();
		}
		return added;
	}

	/**
	 * Zip the entire output directory
	 */
	private void zipOutputDirectory() {
		String zipName = rootFolder.getWebName() + ".zip";
		try {
			File zip = new File ( rootOutputDirectory, zipName );
			// A missing archive reports 0 from lastModified, so it is always built.
			if ( zip.lastModified() < MileNixUtilities.deepLastModified ( rootFolder ) ) {
				if ( zip.exists() && zip.canWrite() )
					zip.delete();

				int added;
				try ( ZipOutputStream zout = new ZipOutputStream ( new FileOutputStream ( zip ) ) ) {
					added = zipAll ( rootOutputDirectory, zout, rootOutputDirectory.getAbsolutePath(), zipName );
					zout.flush();
				} catch (IOException e) {
					zip.delete();
					throw e;
				}
				if ( added == 0 ) {
					zip.delete();
				}
			}
		} catch (IOException e) {
			MileNix.logger.log ( Level.WARNING, "IO Error:", e );
		}
	}



	
	//
	// Public methods. These can be called from the output engine.
	//
	
	/**
	 * @param type string indicating what should be zipped
	 */
	public void createZip ( String type ) {
		// Only "album" zips the whole output tree; any other value becomes the per-folder type
		// used by zipFolder.
		if ( type.equals ( "album" ) ) {
			zipOutputDirectory();
		} else {
			zipImages ( rootFolder, type );
		}			
	}
	
	
}
