/*
 * Electrode placements, each saying whether it makes contact (all but PlugBottom) and whether it
 * sits on the chest (all but UnderArmElectrodes).
 */
package ru.ixrevia.serdechkotransport;

public enum ElectrodePosition {
  PlugTop,
  PlugBottom,
  BuiltInMic,
  UnderArmElectrodes;

  public boolean isContact(){
    switch (this){
      case PlugTop:
        return true;
      case PlugBottom:
        return false;
      case BuiltInMic:
        return true;
      case UnderArmElectrodes:
        return true;
      default: throw new RuntimeException("not implemented for "+ this.name());
    }
  }

    public boolean isChestPlacement() {
      return this != UnderArmElectrodes;
    }
}
