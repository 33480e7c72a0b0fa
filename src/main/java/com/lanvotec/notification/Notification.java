/*
 * A named message with two int arguments and two object payloads, which NotificationCenter
 * delivers to the observers registered for that name.
 */
package com.lanvotec.notification;

public class Notification {

    public int arg1;
    public int arg2;
    public Object obj;
    public Object extra;
    public String name;

    public Notification(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{name=");
        sb.append(name);
        sb.append(",arg1=");
        sb.append(arg1);
        sb.append(",arg2=");
        sb.append(arg2);
        // obj is printed only when it is set; extra is never printed.
        if (obj != null) {
            sb.append(",obj=");
            sb.append(obj.toString());
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * A null name never matches, and the comparison is exact and case-sensitive.
     */
    public boolean matchesName(String name) {
        return (this.name != null && this.name.equals(name));
    }
}
