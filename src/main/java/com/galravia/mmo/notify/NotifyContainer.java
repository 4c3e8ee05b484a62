/*
 * Root object for a JSON payload whose notifies array holds Notify entries.
 */
package com.galravia.mmo.notify;

import java.util.List;

public class NotifyContainer {
    public List<Notify> notifies;
}
