/*
 * Stores a dense matrix of doubles as row arrays with counts M and N, and computes sums,
 * differences, exact equality, products, transposes, linear solutions, and 3 by 3 determinants and
 * inverses. Operations build new matrices and leave their inputs unchanged. Shape mismatches are
 * logged through MistLogger and answered with null, so callers must check results for null. solve
 * copies its inputs, eliminates with partial pivoting, then back-substitutes; inv3 divides the
 * adjugate by det.
 */
package com.dranotia.android.domain.model.dr

import com.dranotia.android.domain.usecase.logging.MistLogger

class Matrix {

    private var M:Int // number of rows
    private var N:Int // number of columns
    /**
     * Methods size their loops and dimension checks from M and N, not from this array, so an
     * assigned array should stay M rows of N values.
     */
    var data: Array<DoubleArray> = emptyArray()
        get() = field
        set(value) {
            field = value
        }

    // create M-by-N matrix of 0's
    constructor(M: Int, N: Int) {
        this.M = M
        this.N = N
        data = Array(M) { DoubleArray(N) }
    }

    // create matrix based on 2d array
    constructor(data: Array<DoubleArray>) {
        // The column count comes from the first row, so an empty array throws here and a shorter
        // later row throws during the copy.
        M = data.size
        N = data[0].size
        // Copies element by element, so later edits to the passed array never reach this matrix.
        this.data = Array(M) { DoubleArray(N) }
        for (i in 0 until M) {
            for (j in 0 until N) {
                this.data[i][j] = data[i][j]
            }
        }
    }

    // copy constructor
    private constructor(A: Matrix) : this(A.data)

    companion object {
        // create and return a random M-by-N matrix with values between 0 and 1
        fun random(M: Int, N: Int): Matrix {
            val A = Matrix(M, N)
            for (i in 0 until M) {
                for (j in 0 until N) {
                    A.data[i][j] = Math.random()
                }
            }
            return A
        }

        // create and return the N-by-N identity matrix
        fun identity(N: Int): Matrix {
            val I = Matrix(N, N)
            for (i in 0 until N) I.data[i][i] = 1.0
            return I
        }
    }

    // swap rows i and j
    private fun swap(i: Int, j: Int) {
        // Swaps row references only, with no element copying; solve calls it on its working
        // copies, swapping a and b together so each equation stays aligned with its right side.
        val temp = data[i]
        data[i] = data[j]
        data[j] = temp
    }

    // create and return the transpose of the invoking matrix
    fun transpose(): Matrix {
        val A = Matrix(N, M)
        for (i in 0 until M) {
            for (j in 0 until N) {
                A.data[j][i] = this.data[i][j]
            }
        }
        return A
    }

    // return C = A + B
    operator fun plus(B: Matrix): Matrix? {
        val A = this
        return if (B.M == A.M && B.N == A.N) {
            val C = Matrix(M, N)

            for (i in 0 until M) {
                for (j in 0 until N) {
                    C.data[i][j] = A.data[i][j] + B.data[i][j]
                }
            }
            C
        } else {
            MistLogger.warn("plus: Invalid matrix dimensions")
            null
        }

    }

    // return C = A - B
    operator fun minus(B: Matrix): Matrix? {
        val A = this
        if (B.M == A.M && B.N == A.N) {
            val C = Matrix(M, N)
            for (i in 0 until M) {
                for (j in 0 until N) {
                    C.data[i][j] = A.data[i][j] - B.data[i][j]
                }
            }
            return C
        } else {
            MistLogger.warn("minus: Invalid matrix dimensions")
            return null
        }
    }

    // does A = B exactly?
    fun eq(B: Matrix): Boolean? {
        val A = this
        if (B.M == A.M && B.N == A.N) {
            for (i in 0 until M) {
                for (j in 0 until N) {
                    // Uses primitive double equality, so 0.0 equals -0.0 and any NaN entry makes
                    // the result false, even against itself.
                    if (A.data[i][j] != B.data[i][j]) return false
                }
            }
            return true
        } else {
            MistLogger.warn("eq: Invalid matrix dimensions")
            return null
        }
    }

    // return C = A * B
    fun mul(B: Matrix): Matrix? {
        val A = this
        if (A.N != B.M) {
            MistLogger.warn("mul: Invalid matrix dimensions")
            return null
        }
        // C starts at zero, so the inner loop sums row i of this times column j of B; for example,
        // 2 by 3 times 3 by 1 gives 2 by 1.
        val C = Matrix(M, B.N)
        for (i in 0 until C.M) {
            for (j in 0 until C.N) {
                for (k in 0 until N) {
                    C.data[i][j] += A.data[i][k] * B.data[k][j]
                }
            }
        }
        return C
    }

    // computes x = A^-1 b
    fun solve(rhs: Matrix): Matrix? {
        val A: Matrix
        A = this
        // Requires a square matrix and a single-column right side with as many rows.
        if (A.M != A.N || rhs.M != A.N || rhs.N != 1) {
            MistLogger.warn("solve: Invalid matrix dimensions")
            return null
        }

        // create copies of the data
        val a = Matrix(A)
        val b = Matrix(rhs)
        // Gaussian elimination with partial pivoting
        var i = 0
        while (i < A.N) {

            // find pivot row and swap
            var max = i
            var j = i + 1
            while (j < A.N) {
                // Partial pivoting makes the row at or below i with the largest absolute value in
                // column i the pivot row.
                if (Math.abs(a.data[j][i]) > Math.abs(a.data[max][i])) max = j
                ++j
            }
            a.swap(i, max)
            b.swap(i, max)

            // singular
            if (a.data[i][i] == 0.0) {
                MistLogger.warn("solve: Matrix is singular.")
                return null
            }

            // pivot within b
            j = i + 1
            while (j < A.N) {
                // This must run before the loop below, because it reads a.data[j][i], which that
                // loop later sets to 0.0.
                b.data[j][0] -= b.data[i][0] * a.data[j][i] / a.data[i][i]
                ++j
            }

            // pivot within A
            j = i + 1
            while (j < A.N) {
                val m = a.data[j][i] / a.data[i][i]
                var k = i + 1
                while (k < A.N) {
                    a.data[j][k] -= a.data[i][k] * m
                    ++k
                }
                a.data[j][i] = 0.0
                ++j
            }
            ++i
        }

        // back substitution
        val x = Matrix(N, 1)
        i = A.N - 1
        while (i > -1) {
            var sum = 0.0
            var j = i + 1
            while (j < A.N) {
                sum += a.data[i][j] * x.data[j][0]
                ++j
            }
            // Solves the upper triangular system from the last row upward: with rows [2, 1] and
            // [0, 4] and right side [5, 8], x1 = 8 / 4 = 2, then x0 = (5 - 1 * 2) / 2 = 1.5.
            x.data[i][0] = (b.data[i][0] - sum) / a.data[i][i]
            --i
        }
        return x
    }


    /**
     * Inverts a 3 by 3 matrix as the adjugate times 1/det; for diag(2, 2, 2), det is 8 and each
     * diagonal cofactor is 4, so the inverse is diag(0.5, 0.5, 0.5).
     */
    fun inv3():Matrix? {
        return if(M == 3 && N == 3) {
            val d = det()
            if (d == 0.0) {
                MistLogger.warn("Matrix is not invertible")
                null
            }else {
                val dd = 1.0 / d
                //compute adjugate
                val A = Matrix(3,3)
                // Each entry is the cofactor of the mirrored position, so [0][1] holds the
                // cofactor of [1][0], which yields the adjugate.
                A.data[0][0] = data[1][1]*data[2][2] - data[1][2]*data[2][1]
                A.data[0][1] = -(data[0][1]*data[2][2] - data[0][2]*data[2][1])
                A.data[0][2] = data[0][1]*data[1][2] - data[0][2]*data[1][1]
                A.data[1][0] = -(data[1][0]*data[2][2] - data[1][2]*data[2][0])
                A.data[1][1] = data[0][0]*data[2][2] - data[0][2]*data[2][0]
                A.data[1][2] = -(data[0][0]*data[1][2] - data[0][2]*data[1][0])
                A.data[2][0] = data[1][0]*data[2][1] - data[1][1]*data[2][0]
                A.data[2][1] = -(data[0][0]*data[2][1] - data[0][1]*data[2][0])
                A.data[2][2] = data[0][0]*data[1][1] - data[0][1]*data[1][0]
                //multiply with 1/det
                for (i in 0..2) {
                    for (j in 0..2) {
                        A.data[i][j] *= dd
                    }
                }
                A
            }
        }else {
            MistLogger.warn("Invalid matrix dimensions for inversion, only 3x3 matrices are supported")
            null
        }
    }

    // Calculate the determinant
    fun det(): Double {
        // Reads only the top-left 3 by 3 entries and expands along row 0, so a smaller matrix
        // throws; diag(2, 3, 4) gives 2 * (3 * 4 - 0) = 24.
        val a = data[0][0]; val b = data[0][1]; val c = data[0][2]
        val d = data[1][0]; val e = data[1][1]; val f = data[1][2]
        val g = data[2][0]; val h = data[2][1]; val i = data[2][2]
        val det = a * (e * i - f * h) + 0.0 -
                b * (d * i - f * g) +
                c * (d * h - e * g)
        return det
    }
}
