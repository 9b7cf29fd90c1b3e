// Stand-in for the host platform (kd.bos): a clickable vector icon (its click reaches the click listeners).
package kd.bos.form.control;

public class Vector extends Control {
}
