package com.torravio.util;

import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

/**
 * Keeps the text of named components between starts, in the user preferences of the owner class.
 *
 */
public class SwingUtils
    {
        /**
         * Saves the text of each text component under the component's name.
         */
        public static void save(Class<?> owner, JComponent[] components)
            {
                Preferences preferences = Preferences.userNodeForPackage(owner);
                for(JComponent component : components)
                    {
                        if(component instanceof JTextComponent)
                            {
                                preferences.put(component.getName(), ((JTextComponent) component).getText());
                            }
                    }
            }

        /**
         * Sets the text of each text component that has a saved value; the others keep theirs.
         */
        public static void load(Class<?> owner, JComponent[] components)
            {
                Preferences preferences = Preferences.userNodeForPackage(owner);
                for(JComponent component : components)
                    {
                        String value = preferences.get(component.getName(), null);
                        if(value != null && component instanceof JTextComponent)
                            {
                                ((JTextComponent) component).setText(value);
                            }
                    }
            }
    }
