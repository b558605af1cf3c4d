package se.dradedex.milenix;
public class EasyJFrame extends javax.swing.JFrame {}
