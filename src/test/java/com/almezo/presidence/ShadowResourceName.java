/*
 * Robolectric shadow of Resources whose getIdentifier strips one leading '@' from the name, then
 * runs the real lookup unchanged through a direct reflector.
 */
package com.almezo.presidence;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Host fix: a device's getIdentifier accepts a leading '@' ("@drawable/name", as
 * AsyncTaskLoadImage asks); Robolectric's resource lookup doesn't, so the '@' is dropped here.
 */
@Implements(Resources.class)
public class ShadowResourceName extends ShadowResources {

    /**
     * Robolectric fills this with the Resources instance being shadowed, which the reflector needs
     * to reach the real method.
     */
    @RealObject
    Resources realResources;

    @Implementation
    protected int getIdentifier(String name, String defType, String defPackage) {
        // The @Direct call runs the real, unshadowed getIdentifier, so it does not recurse into
        // this shadow. Only one '@' is removed: "@drawable/icon" becomes "drawable/icon".
        return reflector(ResourcesReflector.class, realResources)
                .getIdentifier(name.startsWith("@") ? name.substring(1) : name, defType, defPackage);
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        int getIdentifier(String name, String defType, String defPackage);
    }
}
