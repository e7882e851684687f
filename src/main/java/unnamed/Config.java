package unnamed;

import javax.microedition.lcdui.Image;

// The picture of the map under the view, kept between frames.
final class Config {

    static boolean refreshNeeded;

    Image content;
}
