package se.dradedex.milenix;

import info.cqs.remotefs.RemoteFS;
import info.cqs.remotefs.RemoteFSException;
import info.cqs.remotefs.RemoteFile;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import se.dradedex.util.DesEncrypter;
import se.dradedex.util.IO;

/**
 * Class representing the manifest file of a remote album
 *
 */
public class AlbumManifest {
    public final static String MANIFEST_NAME = "manifest.jmf";
    
    private final static String PLAIN_CONTENT = "content.txt";
    private final static String ENCRYPTED_CONTENT = "content.des";

    /** The set with the content of the manifest */
    private Set<RemoteFile> content;

    /**
     * Create a new manifest from the given content
     * 
     * @param content The set of remote files
     */
    public AlbumManifest(Set<RemoteFile> content) {
        this.content = content;
    }

    /**
     * Create an empty manifest
     */
    public AlbumManifest() {
        content = new ManifestBasedSet<RemoteFile>();
    }

    /**
     * Create a manifest by reading from the given remote location
     * 
     * @param remoteFS The remote file system
     * @param remoteDir The directory on the remote file system
     */
    public AlbumManifest(RemoteFS remoteFS, String remoteDir) throws IOException, RemoteFSException {
        String s = read(remoteFS, remoteDir);
        content = parse(s);
    }

    /**
     * Get the contained set of RemoteFiles
     * 
     * @return The content
     */
    public Set<RemoteFile> getContent() {
        return content;
    }
    
    /**
     * Add a file to the manifest
     * 
     * @param rf The file
     */
    public void putFile(RemoteFile rf) {
        content.remove(rf);
        content.add(rf);
    }
    
    /**
     * Remove a file from the manifest
     * 
     * @param rf The file
     */
    public void removeFile(RemoteFile rf) {
        content.remove(rf);
    }
    
    // Overrides

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        AlbumManifest other = (AlbumManifest) obj;
        return toString().equals(other.toString());
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        for (RemoteFile f : content) {
            buf.append(f.getModificationDate().getTime() / 1000);
            buf.append('\t');
            buf.append(f.size());
            buf.append('\t');
            buf.append(f.getFullPath());
            buf.append('\n');
        }
        return buf.toString();
    }
    
    // Public functionality
    
    /**
     * Get a zipped encoding of the manifest
     * 
     * @return encoded manifest
     */
    public byte[] getBytes() throws IOException {
        MileNix.logger.config("Writing manifest");

        byte[] bytes = toString().getBytes("UTF-8");
        // zip the bytes
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(bos);
        if (Config.getConfig().isEncryptManifest()) {
            zos.putNextEntry(new ZipEntry(ENCRYPTED_CONTENT));
            DesEncrypter encr = new DesEncrypter(Config.getConfig().getManifestPassword());
            zos.write(encr.encrypt(bytes));
        } else {
            zos.putNextEntry(new ZipEntry(PLAIN_CONTENT));
            zos.write(bytes);
        }
        zos.closeEntry();
        zos.finish();
        zos.close();
        // return the bytes
        return bos.toByteArray();
    }
    
    /**
     * Write the manifest to the given remote location
     * 
     * @param remoteFS The remote file system
     * @param remoteDir The directory on the remote file system
     */
    public void write(RemoteFS remoteFS, String remoteDir) throws IOException, RemoteFSException {
        remoteFS.setDirectory(remoteDir);
        remoteFS.put(new ByteArrayInputStream(getBytes()), MANIFEST_NAME);
    }
    
    // Private helpers
    
    private String read(RemoteFS remoteFS, String remoteDir) throws IOException, RemoteFSException {
        String path = IO.combinePaths(remoteDir, MANIFEST_NAME);

        // get raw bytes
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        remoteFS.get(path, bos);
        bos.close();
        byte[] rawbytes = bos.toByteArray();

        // unzip them
        ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(rawbytes));
        byte[] bytes = null;
        ZipEntry entry;
        while ((entry = zis.getNextEntry()) != null) {
            String name = entry.getName();
            if (!name.equals(PLAIN_CONTENT) && !name.equals(ENCRYPTED_CONTENT))
                // skip
                continue;
            byte[] buffer = new byte[64 * 1024];
            bos.reset();
            int n;
            // read chunks of bytes
            while ((n = zis.read(buffer)) >= 0)
                // append them to bos
                bos.write(buffer, 0, n);
            zis.closeEntry();
            // all content is now in bos, extract the bytes
            bytes = bos.toByteArray();
            break;
        }
        zis.close();
        if (bytes == null)
            throw new IOException("Content file not found in manifest zip file");
        
        // decrypt bytes if it's encrypted
        String name = entry.getName();
        if (name.equals(ENCRYPTED_CONTENT)) {
            DesEncrypter decr = new DesEncrypter(Config.getConfig().getManifestPassword());
            bytes = decr.decrypt(bytes);
            if (bytes == null)
                throw new IOException("Couldn't decrypt encrypted manifest");
        }
        
        // return the manifest
        return new String(bytes, "UTF-8");
    }
    
    private ManifestBasedSet<RemoteFile> parse(String manifest) throws IOException {
        BufferedReader reader = new BufferedReader(new StringReader(manifest));
        ManifestBasedSet<RemoteFile> files = new ManifestBasedSet<RemoteFile>();
        
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                StringTokenizer tokens = new StringTokenizer(line, "\t");
                long date = 1000L * Long.parseLong(tokens.nextToken());
                long size = Long.parseLong(tokens.nextToken());
                String fullPath = tokens.nextToken();
                RemoteFile file = new RemoteFileImpl(fullPath, size, date);
                files.add(file);
            }
            return files;
        } catch (NoSuchElementException ex) {
            throw new IOException(ex);
        } catch (NumberFormatException ex) {
            throw new IOException("For manifest line: " + line, ex);
        }
    }

    // Help class
    
    /**
     * Marker class to indicate that this set is based on a manifest
     */
    static class ManifestBasedSet<RemoteFile> extends TreeSet {

        private ManifestBasedSet() {
            super();
        }
    }
    
}
