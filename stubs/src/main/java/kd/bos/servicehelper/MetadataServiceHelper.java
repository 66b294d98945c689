/*
 * Host platform stand-in (kd.bos): entity metadata; a type is known by its entity name, and the module's
 * metadata is its operations.properties.
 */
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MetadataServiceHelper {

    private static Properties moduleMetadata;

    public static DynamicObjectType getDataEntityType(String entityName) {
        return new DynamicObjectType(entityName);
    }

    /** The module's metadata (operations.properties), read once. */
    public static synchronized Properties getModuleMetadata() {
        if (moduleMetadata == null) {
            moduleMetadata = new Properties();
            try (InputStream in = MetadataServiceHelper.class.getResourceAsStream("/operations.properties")) {
                moduleMetadata.load(in);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return moduleMetadata;
    }
}
