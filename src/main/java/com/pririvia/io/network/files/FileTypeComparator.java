package com.pririvia.io.network.files;

import java.util.Comparator;

/**
 * File ordering rule which sorts files according to their type.
 * Session(s) is a most important file type, then follows ping file(s),
 * error(s) and others.
 */
class FileTypeComparator implements Comparator
{
    final FileUploadManager manager;

    FileTypeComparator(FileUploadManager manager)
    {
        this.manager = manager;
    }

    @Override
    public int compare(Object object1, Object object2)
    {
        return compareTypes((String) object1, (String) object2);
    }

    /**
     * Orders only by FileType ordinal. Names of the same type compare equal, so a stable sort
     * keeps their existing order.
     */
    public int compareTypes(String arg0, String arg1)
    {
        FileUploadManager.FileType type1 = manager.getFileType(arg0);
        FileUploadManager.FileType type2 = manager.getFileType(arg1);
        return type1.ordinal() < type2.ordinal() ? -1 :
                type1.ordinal() > type2.ordinal() ? 1 : 0;
    }
}
