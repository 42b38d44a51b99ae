/*
 * Helpers that find Android resources and views by their string names. They read the static int
 * fields of the app's generated R classes by reflection. getResourceId falls back to
 * Resources.getIdentifier when that fails, and findViewByName and inflateLayout both build on it.
 */
package com.pelnotra.yomobads.util;

import android.app.Application;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;

public class ResourceHelper {

    /**
     * Returns 0 when no Application is available, or when neither lookup finds the name.
     */
    public static int getResourceId(String resourceType, String resourceName) {
        int id = 0;

        Application application = AppContext.getApplication();
        if (application != null) {
            String packageName = application.getApplicationContext().getPackageName();
            try {
                Class typeClass = null;
                Class<?> classes[] = Class.forName(packageName + ".R").getClasses();
                for (Class<?> clazz : classes) {
                    // A nested class name such as "com.example.R$layout" splits into
                    // "com.example.R" and "layout", so the part after '$' is compared with
                    // resourceType.
                    if (clazz.getName().split("\\$")[1].equals(resourceType)) {
                        typeClass = clazz;
                        break;
                    }
                }
                if (typeClass != null) {
                    // The field is static, so the object passed to getInt is ignored.
                    id = typeClass.getField(resourceName).getInt(typeClass);
                }
            } catch (ClassNotFoundException e) {
            } catch (IllegalArgumentException e) {
            } catch (SecurityException e) {
            } catch (IllegalAccessException e) {
            } catch (NoSuchFieldException e) {
            } catch (Resources.NotFoundException e) {
            }
            // The reflection failures above are swallowed so that this lookup runs, and
            // getIdentifier also yields 0 when the name is unknown.
            if (id == 0) {
                id = application.getResources().getIdentifier(resourceName, resourceType, application.getPackageName());
            }
        }
        return id;
    }

    public static View findViewByName(View rootView, String name) {
        int id = getResourceId("id", name);

        if (id == 0) {
            // A missing id fails loudly here, while a found id whose view is not under rootView
            // still gives findViewById's null.
            throw new Resources.NotFoundException("Can not found view:  " + name);
        } else {
            return rootView.findViewById(id);
        }
    }

    public static View inflateLayout(String layoutName){
        Application application = AppContext.getApplication();
        if (application != null){
            int layoutId = getResourceId("layout", layoutName);
            if (layoutId != 0){
                // With no parent, the layout is inflated detached, so the caller must attach it.
                return LayoutInflater.from(application).inflate(layoutId, null);
            }
        }
        return null;
    }

}
