/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.openapi.ui;

import com.intellij.notification.Notification;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Answers that only tests queue for the stand-in's dialogs, confirmations and file choosers, and a
 * record of the messages and notifications shown. With no answer queued, the real Swing dialog shows.
 */
public final class TestAnswers {

    private static final LinkedList<Object> ANSWERS = new LinkedList<>();
    /** "title: message" of each message dialog and confirmation shown, and each DialogBuilder's title. */
    public static final List<String> MESSAGES = Collections.synchronizedList(new ArrayList<>());
    /** Each notification shown, oldest first. */
    public static final List<Notification> NOTIFICATIONS = Collections.synchronizedList(new ArrayList<>());

    private TestAnswers() {
    }

    /**
     * Queues answers, taken in order by the next dialogs: a Boolean for a confirmation, a File (or
     * {@code (File) null} to cancel) for a file chooser or saver, any value to close a message or
     * DialogBuilder dialog.
     */
    public static synchronized void queue(Object... answers) {
        ANSWERS.addAll(Arrays.asList(answers));
    }

    public static synchronized boolean hasAnswer() {
        return !ANSWERS.isEmpty();
    }

    public static synchronized Object next() {
        return ANSWERS.removeFirst();
    }

    /** Forgets the queued answers and what was shown. */
    public static synchronized void clear() {
        ANSWERS.clear();
        MESSAGES.clear();
        NOTIFICATIONS.clear();
    }
}
