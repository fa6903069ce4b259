/*
 * Holds a notification id as a public, mutable static int that starts at 7.
 */
package selmero;

public class Constants {
    public static int NOTIFICATION_ID=7;
}
