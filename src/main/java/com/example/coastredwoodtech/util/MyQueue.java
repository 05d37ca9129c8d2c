/*
 * Holds a FIFO queue on a LinkedList whose size is capped at len. Once the queue is full, put
 * drops new items silently, and get returns null when it is empty. With initialize true it starts
 * full of the Integers 0 to len-1.
 */
package com.example.coastredwoodtech.util;

import java.util.LinkedList;

public class MyQueue{
    /**
     * Raw list, so callers must cast what get, QueuePeek and getLast return.
     */
    private LinkedList linkedList = new LinkedList();
    private int len;

    public MyQueue(int len,boolean initialize){
        this.len = len;
        if(initialize)init(len);
    }

    public void clear(){
        linkedList.clear();
    }

    public boolean QueueEmpty(){
        return linkedList.isEmpty();
    }

    /**
     * Example: with len 3 and the queue holding 0,1,2, put(9) does nothing until a get frees a
     * slot.
     */
    public void put(Object obj){
        if(!QueueFull()){
            linkedList.addLast(obj);
        }
    }

    /**
     * Removes only the first element equal to value, if there is one.
     */
    public void remove(Object value) {
        linkedList.remove(value);
    }

    public Object get(){
        if(!QueueEmpty()){
            return linkedList.removeFirst();
        }
        return null;
    }

    public int QueueSize(){
        return linkedList.size();
    }

    public Object QueuePeek(){
        return  linkedList.peek();
    }

    /**
     * Unlike get and QueuePeek, this throws NoSuchElementException on an empty queue.
     */
    public Object getLast(){return linkedList.getLast();}

    public boolean QueueFull(){
        return QueueSize() >= len;
    }

    /**
     * Fills the queue by calling put, so it stops adding once the existing contents reach len.
     */
    public void init(int len){
        for(int i = 0;i<len;i++){
            put(i);
        }
    }
}
