/*
 * Keeps loaded images and SpriteData animations in two static Hashtables keyed by path, so
 * repeated loads return the same object until its entry is removed or its table is cleared.
 * loadAnimation fills each animation's images through loadImage, so frame images share the image
 * cache.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ResourceCache {
    private static Hashtable imageCache = new Hashtable();
    private static Hashtable animationCache = new Hashtable();

    public static Image loadImage(String path) {
        try {
            if (imageCache.containsKey(path)) {
                return (Image) imageCache.get(path);
            } else {
                Image image = Image.createImage(path);
                // Hashtable refuses null values. A load that throws is printed with its path,
                // returns null and caches nothing, so the next call tries again.
                if (image != null) {
                    imageCache.put(path, image);
                }

                return image;
            }
        } catch (Exception e) {
            System.out.println("出错图片是" + path);
            e.printStackTrace();
            return null;
        }
    }

    public static void removeImage(String path) {
        imageCache.remove(path);
    }

    public static void clearImages() {
        imageCache.clear();
    }

    public static SpriteData loadAnimation(String path) {
        try {
            if (animationCache.containsKey(path)) {
                return (SpriteData) animationCache.get(path);
            } else {
                SpriteData animation = new SpriteData();
                animation.load(path);

                // Frame names are loaded from the root by adding a leading slash. A frame that
                // fails is stored as null, and the animation is still cached.
                for (int index = 0; index < animation.names.length; ++index) {
                    animation.images[index] = loadImage("/" + animation.names[index]);
                }

                animationCache.put(path, animation);
                return animation;
            }
        } catch (Exception e) {
            System.out.println("出错的动画是 " + path);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Dropping an animation leaves its frame images in the image cache.
     */
    public static void removeAnimation(String path) {
        animationCache.remove(path);
    }

    public static void clearAnimations() {
        animationCache.clear();
    }
}
