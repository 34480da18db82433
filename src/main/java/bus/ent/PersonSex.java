/*
 * Lists the three sex values a person can be given.
 */
package bus.ent;

/**
 * 人物性别类型
 */
public enum PersonSex {
    None,
    Male,
    Female
    ;
}
