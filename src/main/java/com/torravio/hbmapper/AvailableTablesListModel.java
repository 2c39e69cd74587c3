package com.torravio.hbmapper;

import com.torravio.util.Debug;
import com.hb.mapper.HBMapper;
import com.hb.mapper.map.Entity;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;

/**
 * The tables of the database, of which it shows those that match the filter.
 *
 */
public class AvailableTablesListModel extends DefaultListModel<Entity>
    {
        private List<Entity> tables = new ArrayList<Entity>();

        /**
         * Fills the list with the mapper's tables. When the database cannot be reached, the list
         * stays empty so the window still opens.
         */
        public AvailableTablesListModel(HBMapper mapper)
            {
                try
                    {
                        tables = mapper.getTables();
                    }
                catch(Exception e)
                    {
                        Debug.error(e);
                    }
                setFilter("");
            }

        /**
         * Shows only the tables whose name contains the text, ignoring case. An empty text shows
         * them all.
         */
        public void setFilter(String pFilter)
            {
                removeAllElements();
                for(Entity entity : tables)
                    {
                        if(entity.toString().toLowerCase().contains(pFilter.toLowerCase()))
                            {
                                addElement(entity);
                            }
                    }
            }
    }
