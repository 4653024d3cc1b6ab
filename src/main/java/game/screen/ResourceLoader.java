package game.screen;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Reads the resources of the jar. Preloaded resources are kept as bytes until released.
 */
public final class ResourceLoader {
	private static ResourceLoader instance;
	private Hashtable cache = new Hashtable();

	public static ResourceLoader getInstance() {
		if(instance == null) {
			instance = new ResourceLoader();
		}
		return instance;
	}

	/**
	 * The bytes of a resource, from the cache when it was preloaded; null when it cannot be read.
	 */
	public byte[] loadData(String name) {
		// A preloaded name returns the cached array itself, so writing into it changes what later
		// loads of that name return.
		byte[] data = (byte[]) cache.get(name);
		if(data != null) {
			return data;
		}
		// Names are taken from the jar root, so callers pass them without a leading slash.
		InputStream input = getClass().getResourceAsStream("/" + name);
		if(input == null) {
			return null;
		}
		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			while((count = input.read(buffer)) != -1) {
				output.write(buffer, 0, count);
			}
			input.close();
			return output.toByteArray();
		} catch(IOException ex) {
			return null;
		}
	}

	public Image loadImage(String name) {
		byte[] data = loadData(name);
		if(data == null) {
			return null;
		}
		return Image.createImage(data, 0, data.length);
	}

	/**
	 * Names that cannot be read are skipped and stay uncached.
	 */
	public void preload(String[] names) {
		for(int i = 0; i < names.length; i++) {
			byte[] data = loadData(names[i]);
			if(data != null) {
				cache.put(names[i], data);
			}
		}
	}

	public void release(String name) {
		cache.remove(name);
	}
}
