package se.dradedex.milenix;
public interface MileNixWindow {}
