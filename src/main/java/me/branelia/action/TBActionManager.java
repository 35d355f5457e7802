/*
 * Keeps one app-wide registry that maps names to actions; callers add, run, remove or clear
 * entries by name.
 */
package me.branelia.action;

import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TBActionManager {
    /**
     * Runs the actions' AsyncTasks.
     */
    public static final Executor executor = Executors.newCachedThreadPool();
    private static TBActionManager manager;
    private HashMap<String, TBAction> map;

    private TBActionManager() {
        map = new HashMap<String, TBAction>();
    }

    /**
     * The instance is created lazily on the first call, and every later call returns that same
     * instance.
     */
    public static TBActionManager getInstance() {
        if (manager == null) {
            manager = new TBActionManager();
        }
        return manager;
    }

    /**
     * Reusing a name replaces the earlier action.
     */
    public void add(String name, TBAction action) {
        map.put(name, action);
    }

    public void remove(String name) {
        map.remove(name);
    }

    /**
     * An unknown or removed name is ignored without error.
     */
    public void run(String name, Object... obj) {
        if (map.get(name) != null) {
            map.get(name).run(obj);
        }
    }

    public void clear() {
        map.clear();
    }
}
