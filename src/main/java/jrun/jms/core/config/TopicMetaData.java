/*
 * Extends destination metadata with an ordered list of subscriber settings that can be added to
 * without duplicates, read by index, iterated, or copied into an array.
 */
package jrun.jms.core.config;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TopicMetaData extends DestinationMetaData {

    List subscriberMetaData = new ArrayList();

    public TopicMetaData() {

    }

    public void addSubscriber(SubscriberMetaData subscriber)
            throws IndexOutOfBoundsException {

        // Duplicates are judged by the list's contains, that is by equals, so adding an equal
        // subscriber twice keeps only one entry.
        if (!subscriberMetaData.contains(subscriber)) {
            subscriberMetaData.add(subscriber);
        }

    }

    public Iterator enumerateSubscribers() {
        return subscriberMetaData.iterator();
    }

    public SubscriberMetaData getSubscriber(int index)
            throws IndexOutOfBoundsException {
        // Any index outside 0 to size minus 1 ends in IndexOutOfBoundsException, thrown either
        // here or by the list's get.
        if (index < 0 || index > subscriberMetaData.size()) {
            throw new IndexOutOfBoundsException();
        } else {
            return (SubscriberMetaData) subscriberMetaData.get(index);
        }
    }

    public SubscriberMetaData[] getSubscribers() {
        int size = subscriberMetaData.size();
        // The array is a fresh copy sized to the list, for example length 3 for three subscribers,
        // but its entries are the same objects the list holds.
        SubscriberMetaData[] mArray = new SubscriberMetaData[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (SubscriberMetaData) subscriberMetaData.get(index);
        }

        return mArray;
    }

    public int getSubscriberCount() {
        return subscriberMetaData.size();
    }

}
