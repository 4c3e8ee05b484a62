/*
 * One notification entry; its public field names match the JSON keys used for each entry in the
 * notifies array.
 */
package com.galravia.mmo.notify;

public class Notify {
    public int t_id;
    public int t_day;
    public String t_notify_time;

    public String to_String()
    {
        return "t_id:" + t_id + " t_day:" + t_day + " t_notify_time:" + t_notify_time;
    }
}
