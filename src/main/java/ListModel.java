import java.util.Vector;

class ListModel extends Widget {
    short selected;
    Vector itemList = new Vector();
    BitmapFont font;
    int rowHeight;
    boolean detailed;
    String getName() { return toMarkup(); }
}
