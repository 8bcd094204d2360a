package com.renbenor.androidclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import com.renbenor.androidclient.util.RenbenorEnvironment;
import com.renbenor.androidclient.util.RenbenorLoginManager;
import com.renbenor.androidclient.util.RenbenorPreferences;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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
 * the app's singletons are made anew and its server setting points at the stand-in. The server's
 * classes are loaded outside Robolectric's sandboxes, so that every sandbox shares the one server.
 */
@RunWith(AppTestBase.Runner.class)
public abstract class AppTestBase {
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("stubserver").build();
        }
    }

    protected static final int PORT = Integer.getInteger("stub.port", 8443);
    protected static final String HOST = "localhost:" + PORT;
    protected static StubServer server;
    protected static File dataDir;

    protected Context context;

    /** True once a test has run in this sandbox, whose classes then hold that test's app. */
    private static boolean sandboxUsed;

    @Before
    public void startServerAndResetApp() throws Exception {
        dataDir = new File("target/stub-data-" + PORT);
        server = (StubServer) System.getProperties().get("stub.server");
        if (server == null) {
            copyTree(new File(System.getProperty("stub.data", "stubs/server/data")).toPath(), dataDir.toPath());
            server = new StubServer(PORT, dataDir, new File(System.getProperty("stub.keystore", "target/stub.p12")));
            server.start();
            System.getProperties().put("stub.server", server);
        }
        if (sandboxUsed) {
            resetSingletons();
        }
        sandboxUsed = true;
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
     * The web sign-in's part, as a browser does it: posts the stand-in's login form, and the
     * cookie it sets is stored through the app's RenbenorLoginManager, as SignInActivity does.
     */
    protected String signIn(String user, String password) throws Exception {
        HttpURLConnection login = (HttpURLConnection) new URL("https://" + HOST + "/Renbenor/Pages/Auth/Login.aspx").openConnection();
        login.setInstanceFollowRedirects(false);
        login.setDoOutput(true);
        try (OutputStream out = login.getOutputStream()) {
            out.write(("username=" + user + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        String cookie = login.getHeaderField("Set-Cookie").split(";")[0];
        RenbenorEnvironment.instance().initialize(context);
        RenbenorPreferences.instance().initialize(context);
        RenbenorLoginManager.instance().setLoginCookie("https://" + HOST, cookie);
        return cookie;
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
     * Each singleton of the app is made anew, or dropped where it is made on demand. All classes
     * are initialized first, while the context of the last test is still held; the singletons
     * held in final fields are cleared next, and the environment and preferences that the other
     * singletons' constructors read get the new application, as ActivityBase does at the start.
     */
    private static void resetSingletons() throws Exception {
        Path classes = new File("target/classes").toPath();
        List<Field> singletons = new ArrayList<>();
        try (Stream<Path> paths = Files.walk(classes.resolve("com/renbenor/androidclient"))) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                String name = classes.relativize(p).toString();
                if (name.endsWith(".class") && !name.contains("$")) {
                    Class<?> type = Class.forName(name.replace(".class", "").replace(File.separatorChar, '.'), true,
                            AppTestBase.class.getClassLoader());
                    for (Field field : type.getDeclaredFields()) {
                        if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                            field.setAccessible(true);
                            singletons.add(field);
                        }
                    }
                }
            }
        }
        for (Field field : singletons) {
            if (Modifier.isFinal(field.getModifiers())) {
                Object fresh = newInstance(field.getType());
                for (Field member : field.getType().getDeclaredFields()) {
                    if (!Modifier.isStatic(member.getModifiers())) {
                        member.setAccessible(true);
                        member.set(field.get(null), member.get(fresh));
                    }
                }
            }
        }
        RenbenorEnvironment.instance().initialize(RuntimeEnvironment.getApplication());
        RenbenorPreferences.instance().initialize(RuntimeEnvironment.getApplication());
        for (Field field : singletons) {
            if (!Modifier.isFinal(field.getModifiers())) {
                field.set(null, newInstance(field.getType()));
            }
        }
        setStatic("com.renbenor.androidclient.activity.ActivityBase", "sAppInitialized", false);
        setStatic("com.renbenor.androidclient.util.ExceptionAlert", "sAlertDialog", null);
    }

    /** A new instance through the class's own constructor, or null where it has none to call. */
    private static Object newInstance(Class<?> type) throws Exception {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (NoSuchMethodException | InstantiationException e) {
            return null;
        }
    }

    protected static void setStatic(String className, String fieldName, Object value) throws Exception {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, value);
    }
}
