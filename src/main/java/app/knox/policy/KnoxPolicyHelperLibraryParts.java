// Library roles that R8 merged into KnoxPolicyHelper (appcompat action mode callback wrapper and
// image tint helper, Gson unsafe object constructor, ConstraintLayout solver cache, a Room DAO, and
// a policy-wrapper singleton nothing calls), moved here from KnoxPolicyHelper.java as they were.
// They need library classes the build does not have: this file stays out of the build.
package app.knox.policy;

import viewcompat.ViewStyleHelper;

import styleable.StyleableAttrs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.lifecycle.r_2;

import app.core.DrawableTintHelper;
import app.core.TintInfo;
import app.core.TintModeHelper;

import support.drawable.DrawableHelper;
import support.model.KnoxPolicyListener;
import support.model.KnoxPolicyTask;

import allocator.InstanceAllocator;
import allocator.ObjectInputStreamAllocator;
import allocator.ObjectStreamAllocator;
import allocator.UnsafeAllocator;
import allocator.UnsupportedInstanceAllocator;

import actionmode.ActionModeCallback;
import actionmode.ActionModeMenuHolder;
import actionmode.ActionModeWrapper;

import menu.MenuBuilderRef;
import menu.MenuItemWrapper;
import menu.MenuWrapper;

import attrs.HandlerHolder;

import menuitem.MenuItemImpl;

import reflect.ReflectionUtils;

import collection.SimpleMap;

import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import database.DatabaseConnection;
import database.DatabaseSession;

import layout.ViewCacheEntry;

import sqlite.DatabaseStatement;

/**
 * The object takes one of several roles, chosen by its constructor, and its four untyped fields
 * mean something different in each role. The roles are: action-mode callback wrapper, image tint
 * helper, database statement runner, instance allocator, and a set of policy wrappers. Every
 * method casts the fields to the types its own role expects. Calling a method on an object built
 * by another constructor therefore throws ClassCastException.
 */
final class KnoxPolicyHelper implements ActionModeCallback, InstanceAllocator {
    /**
     * Created lazily by getInstance; once it is set, later calls return it and their arguments are
     * ignored.
     */
    public static KnoxPolicyHelper instance;

    public final Object target;
    public Object config;
    public Object cache;
    public Object manager;

    /**
     * Synchronized so that two threads can't both see null and each build an instance; only the
     * first caller's context and holder are used.
     */
    public static synchronized KnoxPolicyHelper getInstance(Context context, HandlerHolder config) {
        if (instance == null) instance = new KnoxPolicyHelper(context, config);
        return instance;
    }

    /**
     * Action-mode role: config holds the context every wrapper is built with, cache the list of
     * mode holders, and manager the map from menus to their wrappers.
     */
    public KnoxPolicyHelper(Context context, ActionMode.Callback callback) {
        this.config = context;
        target = callback;
        cache = new ArrayList();
        manager = new SimpleMap();
    }

    /**
     * Each callback forwards to the framework callback with the mode, and any menu, replaced by
     * its cached wrapper, so repeated callbacks for one mode see the same wrapper objects.
     */
    @Override
    public final void onDestroyActionMode2(ActionModeWrapper mode) {
        ((ActionMode.Callback) target).onDestroyActionMode(getActionModeWrapper(mode));
    }

    @Override
    public final boolean onCreateActionMode2(ActionModeWrapper mode, MenuBuilderRef menu) {
        return ((ActionMode.Callback) target).onCreateActionMode(getActionModeWrapper(mode), getMenuWrapper(menu));
    }

    @Override
    public final boolean onPrepareActionMode2(ActionModeWrapper mode, MenuBuilderRef menu) {
        return ((ActionMode.Callback) target).onPrepareActionMode(getActionModeWrapper(mode), getMenuWrapper(menu));
    }

    @Override
    public final boolean onActionItemClicked2(ActionModeWrapper mode, MenuItem item) {
        // The menu item is wrapped anew on each click rather than cached, and the cast requires it
        // to be a MenuItemImpl.
        return ((ActionMode.Callback) target).onActionItemClicked(getActionModeWrapper(mode), new MenuItemWrapper((Context) config, (MenuItemImpl) item));
    }

    /**
     * Precedence when internal tint info is present in config: the view's own image tint list or
     * mode wins first. Failing that, the tint set through setImageTintList2 or setImageTintMode2
     * (cache) applies, and only then the internal tint. For example, with no view tint and cache
     * null, the internal tint is used.
     */
    public final void applyImageTint() {
        ImageView imageView = (ImageView) target;
        Drawable drawable = imageView.getDrawable();
        if (drawable != null) {
            int sdkLevel = TintModeHelper.sdkLevel;
        }
        if (drawable != null) {
            TintInfo internalTint = (TintInfo) config;
            if (internalTint != null) {
                boolean applied = false;
                // The scratch TintInfo is made once and reused; its four fields are reset below so
                // values from an earlier pass can't leak into this one.
                if ((TintInfo) manager == null) {
                    manager = new TintInfo(0);
                }

                // Reuses the scratch tint info to pick up the view's own tint attributes
                TintInfo tintInfo = (TintInfo) manager;
                tintInfo.tintList = null;
                tintInfo.hasTintList = false;
                tintInfo.tintMode = null;
                tintInfo.hasTintMode = false;
                ColorStateList imageTintList = imageView.getImageTintList();
                if (imageTintList != null) {
                    tintInfo.hasTintList = true;
                    tintInfo.tintList = imageTintList;
                }

                PorterDuff.Mode imageTintMode = imageView.getImageTintMode();
                if (imageTintMode != null) {
                    tintInfo.hasTintMode = true;
                    tintInfo.tintMode = imageTintMode;
                }

                // With a tint list but no mode, for example, hasTintList is true, the drawable is
                // tinted with the list and a null mode, and the method returns.
                if (tintInfo.hasTintList || tintInfo.hasTintMode) {
                    DrawableTintHelper.tintDrawable(drawable, tintInfo, imageView.getDrawableState());
                    applied = true;
                }

                if (applied) {
                    return;
                }
            }

            // Reached when there is no internal tint, or when the view carries no tint of its own.
            TintInfo imageTint = (TintInfo) cache;
            if (imageTint != null) {
                DrawableTintHelper.tintDrawable(drawable, imageTint, imageView.getDrawableState());
            } else if (internalTint != null) {
                DrawableTintHelper.tintDrawable(drawable, internalTint, imageView.getDrawableState());
            }
        }

    }

    /**
     * Database role: cache is the session that statements for this call are acquired from. The
     * value goes to bind index 1, the first placeholder, and a null value is bound as SQL NULL.
     */
    public final void runStatementWithArg(String value) {
        DatabaseConnection database = (DatabaseConnection) target;
        database.assertNotMainThread();
        DatabaseStatement statement = ((DatabaseSession) cache).acquire();
        if (value == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, value);
        }

        // The transaction starts only after binding. Success is marked only if execute returns,
        // and the finally block ends the transaction and returns the statement to its session even
        // when execute throws.
        database.beginTransaction();

        try {
            statement.execute();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            ((DatabaseSession) cache).release(statement);
        }

    }

    /**
     * Same steps as runStatementWithArg, but the statement comes from the manager session and
     * takes no argument.
     */
    public final void runStatement() {
        DatabaseConnection database = (DatabaseConnection) target;
        database.assertNotMainThread();
        DatabaseStatement statement = ((DatabaseSession) manager).acquire();
        database.beginTransaction();

        try {
            statement.execute();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            ((DatabaseSession) manager).release(statement);
        }

    }

    /**
     * Holders are matched by identity, not equals, so each distinct mode gets exactly one holder.
     * The search is linear in the number of holders kept.
     */
    public final ActionModeMenuHolder getActionModeWrapper(ActionModeWrapper mode) {
        int size = ((ArrayList) cache).size();

        for (int index = 0; index < size; ++index) {
            ActionModeMenuHolder holder = (ActionModeMenuHolder) ((ArrayList) cache).get(index);
            if (holder != null && holder.wrappedMode == mode) {
                return holder;
            }
        }

        ActionModeMenuHolder holder = new ActionModeMenuHolder((Context) config, mode);
        ((ArrayList) cache).add(holder);
        return holder;
    }

    public final Menu getMenuWrapper(MenuBuilderRef menu) {
        // A missing key yields null, which creates and stores a wrapper, so later calls for the
        // same menu return that same wrapper.
        Menu wrapper = (Menu) ((SimpleMap) manager).getOrDefault(menu, null);
        if (wrapper == null) {
            wrapper = new MenuWrapper((Context) config, menu);
            ((SimpleMap) manager).put(menu, wrapper);
        }

        return wrapper;
    }

    /**
     * Reads the styled ImageView attributes: index 1 is the source drawable, 2 the tint list and 3
     * the tint mode, all relative to StyleableAttrs.imageView.
     */
    public final void loadImageViewAttributes(AttributeSet attributeSet, int defStyleAttr) {
        ImageView imageView = (ImageView) target;
        Context context = imageView.getContext();
        int[] attrIds = StyleableAttrs.imageView;
        HandlerHolder values = HandlerHolder.obtain(context, attributeSet, attrIds, defStyleAttr);
        ViewStyleHelper.saveAttributeData(imageView, imageView.getContext(), attrIds, attributeSet, (TypedArray) values.typedArray, defStyleAttr);

        try {
            Drawable drawable = ((ImageView) target).getDrawable();
            if (drawable == null) {
                // -1 marks the attribute as absent, and the resource is loaded only when the view
                // has no drawable yet.
                int resourceId = values.getResourceId(1, -1);
                if (resourceId != -1) {
                    drawable = DrawableHelper.getDrawable(((ImageView) target).getContext(), resourceId);
                    if (drawable != null) {
                        ((ImageView) target).setImageDrawable(drawable);
                    }
                }
            }

            if (drawable != null) {
                int sdkLevel = TintModeHelper.sdkLevel;
            }

            if (values.hasValue(2)) {
                ((ImageView) target).setImageTintList(values.getColorStateList(2));
            }

            if (values.hasValue(3)) {
                ((ImageView) target).setImageTintMode(TintModeHelper.parseTintMode(values.getInt(3, -1), null));
            }
        } finally {
            // Recycled in finally so the styled values are released even when loading a drawable
            // throws.
            values.recycle();
        }

    }

    /**
     * A resId of 0 clears the drawable. The tint is reapplied afterwards so the new drawable picks
     * up any stored tint.
     */
    public final void setImageResource(int resId) {
        ImageView imageView = (ImageView) target;
        Drawable drawable;
        if (resId != 0) {
            drawable = DrawableHelper.getDrawable(imageView.getContext(), resId);
            if (drawable != null) {
                int sdkLevel = TintModeHelper.sdkLevel;
            }
        } else {
            drawable = null;
        }

        imageView.setImageDrawable(drawable);
        this.applyImageTint();
    }

    /**
     * The tint is kept in cache, created on first use, so drawables set later through
     * setImageResource receive it as well.
     */
    public final void setImageTintList2(ColorStateList tintList) {
        if ((TintInfo) cache == null) {
            this.cache = new TintInfo(0);
        }

        TintInfo tintInfo = (TintInfo) cache;
        tintInfo.tintList = tintList;
        tintInfo.hasTintList = true;
        this.applyImageTint();
    }

    public final void setImageTintMode2(PorterDuff.Mode tintMode) {
        if ((TintInfo) cache == null) {
            this.cache = new TintInfo(0);
        }

        TintInfo tintInfo = (TintInfo) cache;
        tintInfo.tintMode = tintMode;
        tintInfo.hasTintMode = true;
        this.applyImageTint();
    }

    /**
     * Allocator role: creates an instance of the raw class in config through the strategy chosen
     * at construction. Any failure is rethrown as a RuntimeException naming the type held in
     * cache.
     */
    @Override
    public final Object newInstance() {
        try {
            return ((ReflectionUtils) target).allocateInstance((Class) config);
        } catch (Exception e) {
            throw new RuntimeException("Unable to invoke no-args constructor for " + (Type) cache + ". Register an InstanceCreator with Gson for this type may fix this problem.", e);
        }
    }

    /**
     * Fills three fields with a_2 objects built from (256, 0) and manager with an array of 32
     * ViewCacheEntry slots, all initially null.
     */
    public KnoxPolicyHelper() {
        this.target = new kotlinx.coroutines.internal.a_2(256, 0);
        this.config = new kotlinx.coroutines.internal.a_2(256, 0);
        this.cache = new kotlinx.coroutines.internal.a_2(256, 0);
        this.manager = new ViewCacheEntry[32];
    }

    /**
     * Tries the allocation strategies in order: Unsafe.allocateInstance, then
     * ObjectStreamClass.newInstance, then ObjectInputStream.newInstance. Each failed reflective
     * lookup falls through to the next, and the last resort is UnsupportedInstanceAllocator. Which
     * strategy wins depends on the runtime.
     */
    public KnoxPolicyHelper(r_2 owner, Class rawType, Type type) {
        this.manager = owner;
        this.config = rawType;
        this.cache = type;
        // Uses the first instance allocation strategy this runtime supports
        ReflectionUtils allocator;
        try {
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            Field unsafeField = unsafeClass.getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            Object unsafe = unsafeField.get(null);
            Method allocateInstance = unsafeClass.getMethod("allocateInstance", Class.class);
            allocator = new UnsafeAllocator(allocateInstance, unsafe);
        } catch (Exception unsafeError) {
            try {
                Method getConstructorId = ObjectStreamClass.class.getDeclaredMethod("getConstructorId", Class.class);
                getConstructorId.setAccessible(true);
                // The id obtained for Object.class is stored in the allocator and handed to
                // newInstance with each class to allocate.
                int constructorId = (Integer) getConstructorId.invoke(null, Object.class);
                Method newInstance = ObjectStreamClass.class.getDeclaredMethod("newInstance", Class.class, int.class);
                newInstance.setAccessible(true);
                allocator = new ObjectStreamAllocator(constructorId, newInstance);
            } catch (Exception streamClassError) {
                try {
                    Method newInstance = ObjectInputStream.class.getDeclaredMethod("newInstance", Class.class, Class.class);
                    newInstance.setAccessible(true);
                    allocator = new ObjectInputStreamAllocator(newInstance);
                } catch (Exception inputStreamError) {
                    allocator = new UnsupportedInstanceAllocator();
                }
            }
        }
        this.target = allocator;
    }

    /**
     * Policy-wrapper role: all four wrappers share the application context rather than the
     * caller's context, which the singleton would otherwise keep alive.
     */
    public KnoxPolicyHelper(Context context, HandlerHolder holder) {
        Context applicationContext = context.getApplicationContext();
        this.target = new ApplicationPolicyWrapper(applicationContext, holder);
        this.config = new DevicePolicyWrapper(applicationContext, holder);
        this.cache = new RestrictionPolicyWrapper(applicationContext, holder);
        this.manager = new SecurityPolicyWrapper(applicationContext, holder);
    }

    /**
     * Image role: only target is set. While config and cache are null, applyImageTint does nothing
     * until a tint is stored through setImageTintList2 or setImageTintMode2.
     */
    public KnoxPolicyHelper(ImageView imageView) {
        this.target = imageView;
    }

    /**
     * Database role: each helper is built with this object and the database. cache and manager are
     * the sessions that runStatementWithArg and runStatement acquire their statements from.
     */
    public KnoxPolicyHelper(DatabaseConnection database) {
        this.target = database;
        this.config = new KnoxPolicyTask(this, database, 4);
        this.cache = new KnoxPolicyListener(this, database, 0);
        this.manager = new KnoxPolicyListener(this, database, 1);
    }
}
