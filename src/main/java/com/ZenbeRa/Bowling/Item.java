package com.ZenbeRa.Bowling;

// The ArrayAdapter puts toString (the name) into the row's text, and icon holds a drawable
// resource id that getView loads.
public class Item {
    public String  name;
    public int     icon;

    public Item(String _name, int _icon) {
        name = _name;
        icon = _icon;
    }

    // the adapter shows the item's text via toString
    @Override
    public String toString() {
        return name;
    }
}
