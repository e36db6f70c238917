package hk.dorlatra.classes;

public class Util {
    // a stable number for a name, such as a menu item id made from a module name
    public static int strToInt(String str) {
        return str.hashCode();
    }
}
