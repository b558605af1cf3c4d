package se.dradedex.milenix;

import com.drew.metadata.Metadata;
import java.io.File;
import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

/**
 * The "meta" variable of older skins (compatibility mode): all metadata tags of an image by name
 * ("Exposure Time", "Iptc.Caption/Abstract", "xmp.dc:title", ...). The map is only built when a
 * template first reads it, as most pages never do.
 */
public class MetaObjectCache extends AbstractMap<String, Object> {

    private final Metadata metadata;
    private final File file;
    private Map<String, Object> content;

    public MetaObjectCache(Metadata metadata, File file) {
        this.metadata = metadata;
        this.file = file;
    }

    @SuppressWarnings("unchecked")
    private synchronized Map<String, Object> content() {
        if (content == null) {
            content = AlbumBean.getMetaObjectContent(metadata);
        }
        return content;
    }

    @Override
    public Object get(Object key) {
        return content().get(key);
    }

    @Override
    public boolean containsKey(Object key) {
        return content().containsKey(key);
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        return content().entrySet();
    }

    @Override
    public String toString() {
        return "Metadata of " + file.getName() + ": " + content();
    }
}
