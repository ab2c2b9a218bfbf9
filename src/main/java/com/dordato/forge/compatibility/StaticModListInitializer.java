package com.dordato.forge.compatibility;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.LoadingModList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static initializer that tries to ensure ModList is initialized
 * as soon as this class is loaded.
 */

public class StaticModListInitializer {

    private static final Logger LOGGER = LogManager.getLogger("Dordato-StaticInit");

    static {
        LOGGER.info("StaticModListInitializer: Forcing immediate ModList initialization...");
        forceModListInitialization();
    }

    private static void forceModListInitialization() {
        try {
            // First, check if ModList is already initialized
            ModList currentModList = ModList.get();
            if (currentModList != null) {
                LOGGER.info("ModList already initialized successfully");
                return;
            }

            LOGGER.warn("ModList.get() returned null - attempting forced initialization");

            // Method 1: Try to access ModList through reflection
            forceModListThroughReflection();

            // Method 2: Try to trigger ModList through LoadingModList
            forceModListFromLoadingModList();

            // Method 3: Wait for ModList to become available
            for (int i = 0; i < 5; i++) {
                try {
                    Thread.sleep(50);
                    currentModList = ModList.get();
                    if (currentModList != null) {
                        LOGGER.info("ModList successfully initialized after {} retries", i + 1);
                        return;
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            LOGGER.error("Failed to initialize ModList through all strategies");

        } catch (Exception e) {
            LOGGER.error("Exception during static ModList initialization: {}", e.getMessage(), e);
        }
    }

    private static void forceModListThroughReflection() {
        try {
            Class<?> modListClass = ModList.class;

            // Try to find and invoke any static initialization methods
            Method[] methods = modListClass.getDeclaredMethods();

            for (Method method : methods) {
                String methodName = method.getName().toLowerCase();
                if (methodName.contains("init") || methodName.contains("create") || methodName.contains("build")) {
                    try {
                        method.setAccessible(true);
                        if (method.getParameterCount() == 0) {
                            Object result = method.invoke(null);
                            LOGGER.debug("Invoked method {} with result: {}", method.getName(), result);
                        }
                    } catch (Exception e) {
                        // Expected for some methods, continue
                    }
                }
            }

            // Try to access static fields that might hold ModList
            Field[] fields = modListClass.getDeclaredFields();
            for (Field field : fields) {
                try {
                    field.setAccessible(true);
                    Object value = field.get(null);
                    if (value instanceof ModList) {
                        LOGGER.info("Found ModList instance in field: {}", field.getName());
                        return;
                    }
                } catch (Exception e) {
                    // Expected for instance fields
                }
            }

        } catch (Exception e) {
            LOGGER.debug("Reflection-based initialization failed: {}", e.getMessage());
        }
    }

    private static void forceModListFromLoadingModList() {
        try {
            LoadingModList loadingModList = LoadingModList.get();
            if (loadingModList == null) {
                LOGGER.debug("LoadingModList is also null");
                return;
            }

            // Try to find a constructor or factory method that takes LoadingModList
            Class<?> modListClass = ModList.class;
            Method[] methods = modListClass.getDeclaredMethods();

            for (Method method : methods) {
                if (method.getParameterCount() == 1 &&
                        method.getParameterTypes()[0].isAssignableFrom(LoadingModList.class)) {
                    try {
                        method.setAccessible(true);
                        method.invoke(null, loadingModList);
                        LOGGER.info("Successfully created ModList from LoadingModList using method: {}", method.getName());
                        return;
                    } catch (Exception e) {
                        // Continue trying other methods
                    }
                }
            }

            // Try constructor approach
            try {
                Constructor<?> constructor = modListClass.getDeclaredConstructor(LoadingModList.class);
                constructor.setAccessible(true);
                ModList modList = (ModList) constructor.newInstance(loadingModList);

                // Try to set it as the static instance
                Field instanceField = modListClass.getDeclaredField("INSTANCE");
                instanceField.setAccessible(true);
                instanceField.set(null, modList);

                LOGGER.info("Successfully created and set ModList instance from LoadingModList");
            } catch (Exception e) {
                LOGGER.debug("Constructor-based creation failed: {}", e.getMessage());
            }

        } catch (Exception e) {
            LOGGER.debug("LoadingModList-based initialization failed: {}", e.getMessage());
        }
    }

    /**
     * Ensure this class gets loaded and executed
     */
    public static void ensureInitialized() {
        // This method will trigger the static block if not already done
        LOGGER.debug("ensureInitialized() called - static initializer should have already run");
    }
}
