package com.telravo.library;

/**
 * File access that the app gives the kernel, handed in by P2P.setFileCallbackImpl.
 */
public interface FileCallback {

    /**
     * @return a file descriptor, or -1
     */
    int onOpenFile(String filePath, String rights);

    /**
     * Spare space on the disk that holds diskPath. The test fixture answers with
     * File.getUsableSpace.
     */
    long onDiskSpareSpace(String diskPath);

    boolean onFileExist(String filePath);

    /**
     * @return 0 on success
     */
    int onRemoveFile(String filePath);
}
