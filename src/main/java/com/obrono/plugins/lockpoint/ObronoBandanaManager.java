package com.obrono.plugins.lockpoint;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.spaces.Space;
import com.thoughtworks.xstream.XStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObronoBandanaManager {
    
    private static final Logger log = LoggerFactory.getLogger(ObronoBandanaManager.class);

    private BandanaManager bandanaManager;
    private XStream xStream;
    
    /**
     * XStream resolves classes through this plugin's class loader, so plugin types stored as XML
     * can be rebuilt when read.
     */
    public ObronoBandanaManager() {
        xStream = new XStream();
        xStream.setClassLoader(this.getClass().getClassLoader());
    }
    
    public void setBandanaManager(BandanaManager bandanaManager) {
        this.bandanaManager = bandanaManager;
    }
    
    /**
     * Stores a Bandana object in a given space.
     * 
     * If key already exists, replaces the existing object with
     * the given object.
     * 
     * @param space
     * @param key
     * @param clazz  Class of <code>object</code>; Strings are stored as they are,
     *               anything else is serialized with XStream
     * @param object  The object to store.
     */
    public void set(Space space, String key, Class clazz, Object object) {
        String value;
        
        // if we're storing a String, no serialization is required
        if (clazz == String.class) {
            value = (String)object;
        } else {
            value = xStream.toXML(object);
        }
        bandanaManager.setValue(contextForSpace(space), key, value);
    }
    
    /**
     * Retrieves a Bandana object from a given space.
     * 
     * Performs type checking to ensure that the object
     * has the class <code>clazz</code>.
     * 
     * @param space  The Space to fetch the object in
     * @param key  The object full key
     * @param clazz
     * @return The object for the specified key, or null
     * @throws RuntimeException if it has the wrong class
     */
    public Object get(Space space, String key, Class clazz) {
        // A null space reads the global context. A key with no value returns null.
        Object obj = bandanaManager.getValue(contextForSpace(space), key, false);        
        if (obj == null) return null;
        
        // HACK
        // Some stored values report the class name java.lang.String but are not
        // recognized as an instance of String; convert them to a real String.
        if (!(obj instanceof String) && (obj.getClass().getName().equals("java.lang.String"))) {
            log.error("Found a String that was not a string!");
            try {
                String objAsString = obj.toString();
                log.error("Now assigning String to String");
                log.error("New string instanceof: " + (objAsString instanceof String));
                obj = objAsString;
            } catch (Exception ex) {
                log.error("Trying last ditch assignment of obj to obj");
                obj = (String) obj;
                log.error("Last ditch assignment succeeded:" + (obj instanceof String));
            }
        }
        
        // if we were retrieving a String, no deserialization is required
        if ((obj instanceof String) && (clazz != String.class)) {
            // obj is a String, *but* we want to use it as an *object* ("obj")
            // of a different type, so we need to deserialize it
            obj = xStream.fromXML((String)obj);
            // The class must match exactly. A subclass of clazz is rejected too.
            if (obj.getClass() == clazz)
                return obj;
            else
                throw new RuntimeException("Deserialized string has wrong class: got " + obj.getClass() + " but expected " + clazz);
        } else {
            // This branch covers non-String values, and Strings requested as String. Neither is
            // deserialized, so the stored value must already have exactly the class clazz.
            if (obj.getClass() == clazz)
                return obj;
            else {
                log.error(
                        "Fetch error: obj.getClass().getName(): " + obj.getClass().getName() + ", "
                        + "clazz.getName(): " + clazz.getName() + ", "
                        + "obj instanceof String: " + (obj instanceof String) + ", "
                        + "obj.getClass().getName(): " + obj.getClass().getName() + ", "
                        + "String.class.getName(): " + String.class.getName() + ", "
                        + "clazz != String.class: " + (clazz != String.class) + ", "
                        + "obj.getClass()==clazz: " + (obj.getClass() == clazz) + ", "
                        + "obj.getClass(): " + obj.getClass() + ", "
                        + "clazz: " + clazz);
                
                throw new RuntimeException("Could not deserialize object: got " + obj.getClass() + " but expected " + clazz.getName());
            } 
        }
    }
    
    public void remove(Space space, String key) {
        bandanaManager.removeValue(contextForSpace(space), key);
    }
    
    /**
     * Returns the keys for objects stored in the context of a given space.
     */
    public Iterable getKeys(Space space) {
        return bandanaManager.getKeys(contextForSpace(space));
    }

    /**
     * A null space maps to the global context, which holds plugin-wide settings.
     */
    private ConfluenceBandanaContext contextForSpace(Space space) {
        if (space == null) {
            return new ConfluenceBandanaContext();
        } else {
            return new ConfluenceBandanaContext(space);
        }
    }

}
