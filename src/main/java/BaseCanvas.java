/*
 * Abstract MIDP Canvas base that the game's drawing canvas extends.
 */
import javax.microedition.lcdui.Canvas;

abstract class BaseCanvas extends Canvas {}
