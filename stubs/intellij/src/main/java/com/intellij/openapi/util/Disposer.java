/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/** A tree of disposables: disposing one disposes its children first, newest first, and each only once. */
public final class Disposer {

    private static final Map<Disposable, List<Disposable>> CHILDREN = new IdentityHashMap<>();
    private static final Map<Disposable, Disposable> PARENT = new IdentityHashMap<>();
    private static final Set<Disposable> DISPOSED = Collections.newSetFromMap(new WeakHashMap<>());

    private Disposer() {
    }

    /**
     * Unlike the platform's Disposer, which throws when the parent is already disposed, this stub
     * records the child anyway, so it is never disposed.
     */
    public static synchronized void register(Disposable parent, Disposable child) {
        CHILDREN.computeIfAbsent(parent, p -> new ArrayList<>()).add(child);
        PARENT.put(child, parent);
    }

    public static void dispose(Disposable disposable) {
        List<Disposable> children;
        synchronized (Disposer.class) {
            if (!DISPOSED.add(disposable)) {
                return;
            }
            children = CHILDREN.remove(disposable);
            Disposable parent = PARENT.remove(disposable);
            if (parent != null && CHILDREN.containsKey(parent)) {
                CHILDREN.get(parent).removeIf(c -> c == disposable);
            }
        }
        for (int i = children == null ? -1 : children.size() - 1; i >= 0; i--) {
            dispose(children.get(i));
        }
        disposable.dispose();
    }
}
