package com.renbenor.androidclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import stubserver.StubServer;

/**
 * Starts the stand-in server once, on a copy of its data folder, and gives every test a fresh app:
 * the app's singletons are made anew and its server setting points at the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final int PORT = Integer.getInteger("stub.port", 8443);
    protected static final String HOST = "localhost:" + PORT;
    protected static StubServer server;
    protected static File dataDir;

    protected Context context;

    @Before
    public void startServerAndResetApp() throws Exception {
        if (server != null) {
            resetSingletons();
        } else {
            dataDir = new File("target/stub-data-" + PORT);
            copyTree(new File(System.getProperty("stub.data", "stubs/server/data")).toPath(), dataDir.toPath());
            server = new StubServer(PORT, dataDir, new File(System.getProperty("stub.keystore", "target/stub.p12")));
            server.start();
        }
        context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("current_server", HOST).commit();
    }

    protected static void copyTree(Path from, Path to) throws Exception {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** Runs the main looper until the condition holds, while the app's background tasks work. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * The activity's options menu. MainActivity keeps the menu it was given without calling
     * super, so Robolectric has not recorded it; it is read from the activity then.
     */
    protected static Menu menuOf(Activity activity) throws Exception {
        Menu menu = shadowOf(activity).getOptionsMenu();
        if (menu == null) {
            Field field = activity.getClass().getDeclaredField("mMenu");
            field.setAccessible(true);
            menu = (Menu) field.get(activity);
        }
        return menu;
    }

    /**
     * Each singleton of the app is made anew (or dropped where it is made on demand). All classes
     * are initialized first, while the app's context of the last test is still held.
     */
    private static void resetSingletons() throws Exception {
        Path classes = new File("target/classes").toPath();
        List<Class<?>> types = new ArrayList<>();
        try (Stream<Path> paths = Files.walk(classes.resolve("com/renbenor/androidclient"))) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                String name = classes.relativize(p).toString();
                if (name.endsWith(".class") && !name.contains("$")) {
                    types.add(Class.forName(name.replace(".class", "").replace(File.separatorChar, '.'), true,
                            AppTestBase.class.getClassLoader()));
                }
            }
        }
        for (Class<?> type : types) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    resetSingleton(type, field);
                }
            }
        }
        setStatic("com.renbenor.androidclient.activity.ActivityBase", "sAppInitialized", false);
        setStatic("com.renbenor.androidclient.activity.ActivityBase", "sCurrentActivity", null);
        setStatic("com.renbenor.androidclient.util.ExceptionAlert", "sAlertDialog", null);
    }

    private static void resetSingleton(Class<?> type, Field field) throws Exception {
        field.setAccessible(true);
        Constructor<?> constructor;
        try {
            constructor = type.getDeclaredConstructor();
        } catch (NoSuchMethodException e) {
            field.set(null, null);
            return;
        }
        constructor.setAccessible(true);
        Object fresh = constructor.newInstance();
        if (!Modifier.isFinal(field.getModifiers())) {
            field.set(null, fresh);
            return;
        }
        Object current = field.get(null);
        for (Field member : type.getDeclaredFields()) {
            if (!Modifier.isStatic(member.getModifiers())) {
                member.setAccessible(true);
                member.set(current, member.get(fresh));
            }
        }
    }

    protected static void setStatic(String className, String fieldName, Object value) throws Exception {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, value);
    }
}
