/*
 * Builds a Swing window for choosing tables and running HBMapper over them. Entries move from an
 * available list, whose model wraps the shared mapper and takes a filter, to a selected list
 * through four copy and remove buttons. The Generar button feeds the selected entries, the package
 * text and the destination folder into the mapper and calls process, reporting success or the
 * error in a dialog. The package and folder fields go to SwingUtils.load once the components exist
 * and to SwingUtils.save when the window is closing.
 */
package com.torravio.hbmapper;

import com.torravio.util.Debug;
import com.torravio.util.SwingUtils;
import com.hb.mapper.HBMapper;
import com.hb.mapper.map.Entity;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * GUI harness for the Mapper.
 *
 */
public class Main extends JFrame
    {
        /**
         * One mapper serves the whole window: the available-tables model is built around it during
         * field initialization, and generateActionPerformed clears and refills the same object on
         * each run.
         */
        private HBMapper mapper=new HBMapper();
        private AvailableTablesListModel availableTablesListModel = new AvailableTablesListModel(mapper);
        /**
         * Plain DefaultListModel of chosen entries; it takes any object and rejects no duplicates,
         * yet generateActionPerformed casts every element to Entity, so only objects from the
         * available model belong here.
         */
        private DefaultListModel selectedTablesListModel = new DefaultListModel();
        private JButton addAll;
        private JButton addSelected;
        private JScrollPane availableScrollPane;
        private JList availableTables;
        private JButton browse;
        private JButton doFilter;
        private JButton generate;
        private JLabel packageLabel;
        private JTextField packageName;
        private JLabel persistenceLabel;
        private JTextField persistencePath;
        private JButton removeAll;
        private JButton removeSelected;
        private JScrollPane selectedScrollPane;
        private JList selectedTables;
        private JTextField tableFilter;

        /**
         * Creates new form Main
         */
        public Main()
            {
                // initComponents has to run first, since until then packageName and
                // persistencePath are null when handed to SwingUtils.load.
                initComponents();
                // Each field goes to SwingUtils in its own call keyed by Main.class;
                // formWindowClosing makes the matching save calls with the same arguments.
                SwingUtils.load(Main.class, new JComponent[]{packageName});
                SwingUtils.load(Main.class, new JComponent[]{persistencePath});
            }

        /**
         * This method is called from within the constructor to
         * initialize the form.
         */
        private void initComponents()
            {

                generate = new JButton();
                tableFilter = new JTextField();
                availableScrollPane = new JScrollPane();
                availableTables = new JList();
                persistenceLabel = new JLabel();
                persistencePath = new JTextField();
                browse = new JButton();
                selectedScrollPane = new JScrollPane();
                selectedTables = new JList();
                addAll = new JButton();
                addSelected = new JButton();
                removeSelected = new JButton();
                removeAll = new JButton();
                packageLabel = new JLabel();
                packageName = new JTextField();
                doFilter = new JButton();

                // With EXIT_ON_CLOSE the frame notifies its window listeners before exiting, so
                // the windowClosing handler below still gets to call formWindowClosing.
                setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
                setTitle("TorraVio HBMapper");
                addWindowListener(new WindowAdapter()
                    {
                        public void windowClosing(WindowEvent evt)
                            {
                                formWindowClosing(evt);
                            }
                    });

                generate.setText("Generar");
                generate.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent evt)
                            {
                                generateActionPerformed(evt);
                            }
                    });

                // The available list is bound to the mapper-backed model, while the selected list
                // uses its own DefaultListModel; the move handlers only add to or remove from that
                // selected model.
                availableTables.setModel(availableTablesListModel);
                availableScrollPane.setViewportView(availableTables);

                persistenceLabel.setText("Carpeta de persistencia:");

                persistencePath.setName("persistencePath");

                browse.setText("Examinar");
                browse.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent evt)
                            {
                                browseActionPerformed(evt);
                            }
                    });

                selectedTables.setModel(selectedTablesListModel);
                selectedScrollPane.setViewportView(selectedTables);

                addAll.setText(">>");
                addAll.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent evt)
                            {
                                addAllActionPerformed(evt);
                            }
                    });

                addSelected.setText(">");
                addSelected.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent evt)
                            {
                                addSelectedActionPerformed(evt);
                            }
                    });

                removeSelected.setText("<");
                removeSelected.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent evt)
                            {
                                removeSelectedActionPerformed(evt);
                            }
                    });

                removeAll.setText("<<");
                removeAll.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent evt)
                            {
                                removeAllActionPerformed(evt);
                            }
                    });

                packageLabel.setText("Paquete:");

                // This default is set before the constructor passes the field to SwingUtils.load.
                packageName.setText("com.torravio.hb.persistence");
                packageName.setName("package");

                doFilter.setText("Filtrar...");
                doFilter.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent evt)
                            {
                                doFilterActionPerformed(evt);
                            }
                    });

                GroupLayout layout = new GroupLayout(getContentPane());
                getContentPane().setLayout(layout);
                // Horizontally, the four arrow buttons sit in a non-resizable parallel group with
                // maximum size Short.MAX_VALUE, so each stretches to the widest one and the column
                // keeps one width, while the list panes and text fields take the rest, starting
                // from preferred widths such as 318 and 313 for the two lists.
                layout.setHorizontalGroup(
                        layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addGroup(layout.createSequentialGroup()
                                        .addComponent(packageLabel)
                                        .addGap(101, 101, 101)
                                        .addComponent(packageName, GroupLayout.DEFAULT_SIZE, 518, Short.MAX_VALUE))
                                    .addGroup(layout.createSequentialGroup()
                                        .addComponent(persistenceLabel)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(persistencePath, GroupLayout.DEFAULT_SIZE, 445, Short.MAX_VALUE)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(browse))
                                    .addComponent(generate, GroupLayout.Alignment.TRAILING)
                                    .addGroup(layout.createSequentialGroup()
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                            .addGroup(layout.createSequentialGroup()
                                                .addComponent(tableFilter, GroupLayout.DEFAULT_SIZE, 255, Short.MAX_VALUE)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(doFilter))
                                            .addComponent(availableScrollPane, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 318, Short.MAX_VALUE))
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                            .addComponent(addAll, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                            .addComponent(removeAll, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                            .addComponent(addSelected, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                            .addComponent(removeSelected, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(selectedScrollPane, GroupLayout.DEFAULT_SIZE, 313, Short.MAX_VALUE)))
                                .addContainerGap())
                    );
                // Vertically, the filter row comes first, then the two lists beside the button
                // column (both starting at 277 and free to grow), then the package row, the folder
                // row and Generar; BASELINE groups line up each label or button with its text
                // field.
                layout.setVerticalGroup(
                        layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                    .addComponent(tableFilter, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(doFilter))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                    .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                                        .addComponent(addAll)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(addSelected)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(removeSelected)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(removeAll))
                                    .addComponent(availableScrollPane, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 277, Short.MAX_VALUE)
                                    .addComponent(selectedScrollPane, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 277, Short.MAX_VALUE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                    .addComponent(packageLabel)
                                    .addComponent(packageName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                    .addComponent(persistenceLabel)
                                    .addComponent(persistencePath, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(browse))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(generate)
                                .addContainerGap())
                    );

                // pack sizes the frame from the preferred sizes given in the layout instead of a
                // fixed size.
                pack();
            }

        private void generateActionPerformed(ActionEvent evt)
            {
                try
                    {
                        mapper.clear();//elimina las entradas antiguas
                        // Only the table name from each entry's key is used, and every table gets
                        // the current package text; an element that is not an Entity throws
                        // ClassCastException, which the catch below reports, and an entry listed
                        // twice reaches addTable twice.
                        for(Object object : selectedTablesListModel.toArray())
                            {
                                mapper.addTable( ( (Entity) object).getPk().getTname() , packageName.getText());
                            }
                        // Paths are set after the tables and before process; the source and XML
                        // segments are fixed strings and only the base folder comes from the text
                        // field.
                        mapper.setPath(persistencePath.getText());
                        mapper.setSourcePath("/java/");
                        mapper.setXmlPath("/resources/");
                        // The success dialog appears only when process returns without throwing.
                        mapper.process();
                        JOptionPane.showMessageDialog(this, "Generado!");
                    }
                catch(Exception e)
                    {
                        // Any exception from clear, addTable, the setters or process ends up here,
                        // is logged through Debug.error and shown by its localized message, and
                        // the window stays open for another attempt.
                        Debug.error(e);
                        JOptionPane.showMessageDialog(this, "Error al generar: " + e.getLocalizedMessage());
                    }
            }

        private void doFilterActionPerformed(ActionEvent evt)
            {
                // The filter text takes effect only when Filtrar... is pressed, not while typing,
                // and the selected list is left as it is.
                availableTablesListModel.setFilter(tableFilter.getText());
            }

        private void addAllActionPerformed(ActionEvent evt)
            {
                // Copies every entry returned by toArray; nothing checks what is already chosen,
                // so pressing >> twice lists each entry twice.
                for(Object object: availableTablesListModel.toArray())
                    {
                        selectedTablesListModel.addElement(object);
                    }
            }

        private void removeAllActionPerformed(ActionEvent evt)
            {
                // After this, Generar would call process with no tables added to the mapper.
                selectedTablesListModel.removeAllElements();
            }

        private void addSelectedActionPerformed(ActionEvent evt)
            {
                // getSelectedValues gives the selected entries in increasing index order, and each
                // is appended with no check for entries already chosen.
                for(Object object : availableTables.getSelectedValues())
                    {
                        selectedTablesListModel.addElement(object);
                    }
                selectedTables.repaint();
            }

        private void removeSelectedActionPerformed(ActionEvent evt)
            {
                // removeElement drops only the first element equal to the given one, so when an
                // entry appears twice and the later copy is selected, the earlier copy is the one
                // removed.
                for(Object object : selectedTables.getSelectedValues())
                    {
                        selectedTablesListModel.removeElement(object);
                    }
            }

        private void browseActionPerformed(ActionEvent evt)
            {
                // Only directories can be picked, and the chooser starts from whatever path the
                // text field holds.
                JFileChooser jfc = new JFileChooser();
                jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                jfc.setDialogTitle("Directorio destino");
                jfc.setSelectedFile(new File(persistencePath.getText()));
                // Cancelling or closing the dialog returns without touching the field.
                if(jfc.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
                    {
                        return;
                    }
                persistencePath.setText(jfc.getSelectedFile().toString());
            }

        private void formWindowClosing(WindowEvent evt)
            {
                // Same two single-field calls as in the constructor, made during windowClosing so
                // they run before EXIT_ON_CLOSE ends the program.
                SwingUtils.save(Main.class, new JComponent[]{packageName});
                SwingUtils.save(Main.class, new JComponent[]{persistencePath});
            }

        /**
         * @param args the command line arguments
         */
        public static void main(String args[]) throws Exception
            {
                // The look and feel is set before any Swing component exists so the frame picks it
                // up; if it fails, the exception leaves main and no window appears.
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                // The frame is built and shown on the event dispatch thread, where Swing expects
                // components to be created.
                EventQueue.invokeLater(new Runnable()
                    {
                        public void run()
                            {
                                new Main().setVisible(true);
                            }
                    });
            }
    }
