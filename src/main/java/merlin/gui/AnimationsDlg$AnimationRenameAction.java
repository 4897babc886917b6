package merlin.gui;
