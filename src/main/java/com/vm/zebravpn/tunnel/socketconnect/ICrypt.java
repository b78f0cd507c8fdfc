/*
 * Declares a cipher contract with three forms for each direction: append the result to a stream,
 * do the same for only the first length bytes, or return a new array. Two more methods report the
 * IV and key lengths.
 */
package com.vm.zebravpn.tunnel.socketconnect;

import java.io.ByteArrayOutputStream;

public interface ICrypt
{
  public abstract void encrypt(byte[] data, ByteArrayOutputStream out);
  
  public abstract void encrypt(byte[] data, int length, ByteArrayOutputStream out);
  
  public abstract byte[] encrypt(byte[] data);
  
  public abstract void decrypt(byte[] data, ByteArrayOutputStream out);
  
  public abstract void decrypt(byte[] data, int length, ByteArrayOutputStream out);
  
  public abstract byte[] decrypt(byte[] data);
  
  public abstract int getIVLength();
  
  public abstract int getKeyLength();
}
