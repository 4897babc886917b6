/*
 * Lists each occupant profile flattened out of the application data, sorted by name, with its own
 * group-creation editor in a scrolling grid. profMap keeps the profile-to-editor pairs in that
 * sorted order, and both init and commit walk it, so the map commit returns lists profiles in the
 * same order. init fills every editor from a given map, building a default from the profile for
 * any profile the map lacks, and commit reads all editors back. getMinConstraints goes through
 * commit to find the least member count a profile's settings allow.
 */
package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.OccGroupTypeObj.GroupCreationDataObj;
import merlin.data.egress.agents.OccProfile;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;

class OccGroupsPanel$ProfileConstraintsPanel extends guiPanel {
        private static final long serialVersionUID = 1L;
        /**
         * A LinkedHashMap, so iteration follows the sorted insertion order rather than hashing.
         */
        Map<OccProfile, OccGroupsPanel$GroupCreationEditor> profMap;

        public OccGroupsPanel$ProfileConstraintsPanel() {
            MerlinData data = MerlinApp.getApp().getData();
            ArrayList<OccProfile> profList = new ArrayList<OccProfile>(data.profiles.flatten(OccProfile.class));

            // Sort profiles by name
            Collections.sort(profList, (OccProfile o1, OccProfile o2) -> {
                // String.compareTo orders by character code, so uppercase sorts before lowercase:
                // "Zed" comes before "adult".
                return o1.getName().compareTo(o2.getName());
            });

            // Rough row height in pixels, used both for the scroll step and for the height of the
            // scroll pane.
            final int assumedPrefHeight = 30;

            JPanel pnl = new JPanel();
            JScrollPane sc = new JScrollPane(pnl);
            sc.setBorder(BorderFactory.createEmptyBorder());
            // 30 / 5 gives a 6 pixel scroll per wheel or arrow step.
            sc.getVerticalScrollBar().setUnitIncrement(assumedPrefHeight / 5);
            setLayout(new BorderLayout());
            add(sc, BorderLayout.CENTER);

            GridBagHelper helper = new GridBagHelper(pnl, false, 12, 3);
            helper.fill = GridBagHelper.Fill.HORIZONTAL;

            profMap = new LinkedHashMap<>();
            final int maxLength = 25;
            for (OccProfile profile : profList) {
                // Per-profile editors pass true for includeMin, unlike the overall editor, which
                // passes false.
                OccGroupsPanel$GroupCreationEditor editor = new OccGroupsPanel$GroupCreationEditor(getComm(), true);
                editor.setWrapEnabled(false);
                // Initialize with null-sized group, in which minNumberOfMembers and
                // prefNumberOfMembers are both constant at zero
                editor.setValue(new GroupCreationDataObj(new ConstantCurve(new UnitDouble(0, Unit.ONE)), false, new ConstantCurve(new UnitDouble(0, Unit.ONE))));
                profMap.put(profile, editor);

                String name = profile.getName();
                guiLabel lbl;
                // Long names are cut to 25 characters plus "..." and the full name goes in the
                // tooltip; a 30-character name shows its first 25 characters followed by "...".
                if (name.length() > maxLength) {
                    String trimmedName = name.substring(0, maxLength) + "...";
                    lbl = new guiLabel(trimmedName);
                    lbl.setToolTipText(profile.getName());
                } else {
                    lbl = new guiLabel(name);
                }

                helper.addRow(new Object[] { lbl, editor, new double[] { 1.0, 0.0 }, GridBagHelper.REMAINING, GridBagHelper.Anchor.LEFT });
            }

            helper.finalizeRows();

            // Fix size
            sc.setPreferredSize(new Dimension(100, Math.min(profList.size() * assumedPrefHeight + 10, 100)));
        }

        public void init(Map<OccProfile, GroupCreationDataObj> constraintsDataMap) {
            for (OccProfile prof : profMap.keySet()) {
                // Profiles absent from the given map get a value built from the profile itself,
                // replacing the zero placeholder set in the constructor.
                GroupCreationDataObj constraintsData = constraintsDataMap.getOrDefault(prof, new GroupCreationDataObj(prof));

                profMap.get(prof).setValue(constraintsData);
            }
        }

        public Map<OccProfile, GroupCreationDataObj> commit() {
            // A new map on each call, keyed in profMap's sorted order, so callers may keep or
            // change it freely.
            Map<OccProfile, GroupCreationDataObj> retVal = new LinkedHashMap<>();

            for (OccProfile prof : profMap.keySet()) {
                GroupCreationDataObj constraintsData = profMap.get(prof).getValue();
                retVal.put(prof, constraintsData);
            }

            return retVal;
        }

        public ICurve getMinConstraints(OccProfile prof) {
            // Reads every editor through commit even though only one profile is wanted.
            Map<OccProfile, GroupCreationDataObj> constraintsDataMap = commit();

            if (!constraintsDataMap.containsKey(prof)) {
                // A profile with no editor row yields null.
                return null;
            }

            GroupCreationDataObj constraintsData = constraintsDataMap.get(prof);

            // When smaller groups are not allowed, the preferred curve is returned as the minimum,
            // since a group that may not shrink has its preferred count as its least count.
            if (constraintsData.allowSmallerGroups)
                return constraintsData.minNumberOfMembers;
            else
                return constraintsData.prefNumberOfMembers;
        }
    }
