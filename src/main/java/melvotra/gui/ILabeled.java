/*
 * A name and description pair for labeled items.
 */
package melvotra.gui;

public interface ILabeled {
    String getName();
    String getDescription();
}
