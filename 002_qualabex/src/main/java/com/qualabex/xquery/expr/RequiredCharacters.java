/*
 * Holds one string for subclasses, set through the constructor; unlike the expression-valued
 * setters elsewhere, setCharacters sends no change report.
 */
package com.qualabex.xquery.expr;

/**
 * 要求必须有字符串常量的表达式。<code>RequiredCharacters</code>扩展{@link Expression},
 * 使用{@link #setCharacters(String)}方法设置字符串，
 * 使用{@link #getCharacters()}方法获取字符串。<p>
 *
 */
abstract class RequiredCharacters extends Expression {

    private String characters;

    RequiredCharacters(String characters) {
        setCharacters(characters);
    }

    public String getCharacters() {
        return characters;
    }

    public void setCharacters(String characters) {
        // Null is rejected only when assertions are enabled.
        assert characters != null;
        this.characters = characters;
    }
    
}
