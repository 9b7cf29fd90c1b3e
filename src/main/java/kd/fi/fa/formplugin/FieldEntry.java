/*
 * Plain holder of one field's form, name, and before and after values as strings.
 */
package kd.fi.fa.formplugin;

// 字段变更分录的一个变更字段
class FieldEntry {

    String formMeta;
    String filedName;
    String beforeValue;
    String afterValue;
}
